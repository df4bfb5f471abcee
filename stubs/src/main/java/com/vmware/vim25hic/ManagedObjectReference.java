/*
 * Stand-in for the vSphere SDK data object ManagedObjectReference (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.Objects;

public class ManagedObjectReference implements java.io.Serializable {

   protected String type;
   protected String value;

   public ManagedObjectReference() {
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (!(obj instanceof ManagedObjectReference)) {
         return false;
      }
      ManagedObjectReference other = (ManagedObjectReference) obj;
      return Objects.equals(type, other.type) && Objects.equals(value, other.value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }
}
