/*
 * Stand-in for the vSphere SDK fault ManagedObjectNotFound (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ManagedObjectNotFound extends RuntimeFault {

   protected ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }
}
