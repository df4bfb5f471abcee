/*
 * Stand-in for the vSphere SDK data object CbrcDeviceSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CbrcDeviceSpec {

   protected int deviceKey;
   protected ManagedObjectReference vm;

   public CbrcDeviceSpec() {
   }

   public int getDeviceKey() {
      return deviceKey;
   }

   public void setDeviceKey(int value) {
      this.deviceKey = value;
   }

   public ManagedObjectReference getVm() {
      return vm;
   }

   public void setVm(ManagedObjectReference value) {
      this.vm = value;
   }
}
