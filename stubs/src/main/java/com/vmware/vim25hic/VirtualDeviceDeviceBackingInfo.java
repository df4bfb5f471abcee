/*
 * Stand-in for the vSphere SDK data object VirtualDeviceDeviceBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDeviceDeviceBackingInfo extends VirtualDeviceBackingInfo {

   protected String deviceName;

   public VirtualDeviceDeviceBackingInfo() {
   }

   public String getDeviceName() {
      return deviceName;
   }

   public void setDeviceName(String value) {
      this.deviceName = value;
   }
}
