/*
 * Stand-in for the vSphere SDK data object ObjectUpdate (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectUpdate {

   protected ObjectUpdateKind kind;
   protected ManagedObjectReference obj;
   protected List<PropertyChange> changeSet;
   protected List<MissingProperty> missingSet;

   public ObjectUpdate() {
   }

   public ObjectUpdateKind getKind() {
      return kind;
   }

   public void setKind(ObjectUpdateKind value) {
      this.kind = value;
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public List<PropertyChange> getChangeSet() {
      if (changeSet == null) {
         changeSet = new ArrayList<PropertyChange>();
      }
      return this.changeSet;
   }

   public List<MissingProperty> getMissingSet() {
      if (missingSet == null) {
         missingSet = new ArrayList<MissingProperty>();
      }
      return this.missingSet;
   }
}
