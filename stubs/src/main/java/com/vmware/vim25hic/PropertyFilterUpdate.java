/*
 * Stand-in for the vSphere SDK data object PropertyFilterUpdate (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterUpdate {

   protected ManagedObjectReference filter;
   protected List<ObjectUpdate> objectSet;
   protected List<MissingObject> missingSet;

   public PropertyFilterUpdate() {
   }

   public ManagedObjectReference getFilter() {
      return filter;
   }

   public void setFilter(ManagedObjectReference value) {
      this.filter = value;
   }

   public List<ObjectUpdate> getObjectSet() {
      if (objectSet == null) {
         objectSet = new ArrayList<ObjectUpdate>();
      }
      return this.objectSet;
   }

   public List<MissingObject> getMissingSet() {
      if (missingSet == null) {
         missingSet = new ArrayList<MissingObject>();
      }
      return this.missingSet;
   }
}
