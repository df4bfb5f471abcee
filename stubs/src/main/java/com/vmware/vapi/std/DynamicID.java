/*
 * Stand-in for the vSphere Automation SDK (vAPI) DynamicID (object type + id, e.g.
 * "VirtualMachine" + "vm-12"), written from the project's callers.
 */
package com.vmware.vapi.std;

import java.util.Objects;

public class DynamicID {

   private final String type;
   private final String id;

   public DynamicID(String type, String id) {
      this.type = type;
      this.id = id;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof DynamicID)) {
         return false;
      }
      DynamicID other = (DynamicID) o;
      return Objects.equals(type, other.type) && Objects.equals(id, other.id);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, id);
   }

   @Override
   public String toString() {
      return type + ":" + id;
   }
}
