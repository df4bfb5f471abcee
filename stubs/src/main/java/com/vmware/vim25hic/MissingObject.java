/*
 * Stand-in for the vSphere SDK data object MissingObject (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class MissingObject {

   protected ManagedObjectReference obj;
   protected LocalizedMethodFault fault;

   public MissingObject() {
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }
}
