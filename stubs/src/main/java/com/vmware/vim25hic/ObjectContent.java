/*
 * Stand-in for the vSphere SDK data object ObjectContent (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectContent {

   protected List<DynamicProperty> propSet;
   protected ManagedObjectReference obj;
   protected List<MissingProperty> missingSet;

   public ObjectContent() {
   }

   public List<DynamicProperty> getPropSet() {
      if (propSet == null) {
         propSet = new ArrayList<DynamicProperty>();
      }
      return this.propSet;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public List<MissingProperty> getMissingSet() {
      if (missingSet == null) {
         missingSet = new ArrayList<MissingProperty>();
      }
      return this.missingSet;
   }
}
