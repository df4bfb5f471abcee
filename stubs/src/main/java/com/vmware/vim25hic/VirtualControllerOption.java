/*
 * Stand-in for the vSphere SDK data object VirtualControllerOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualControllerOption extends VirtualDeviceOption {

   protected IntOption devices;

   public VirtualControllerOption() {
   }

   public IntOption getDevices() {
      return devices;
   }

   public void setDevices(IntOption value) {
      this.devices = value;
   }
}
