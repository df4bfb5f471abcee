/*
 * Stand-in for the vSphere SDK data object VirtualHardwareOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualHardwareOption {

   protected List<VirtualDeviceOption> virtualDeviceOption;
   protected int hwVersion;

   public VirtualHardwareOption() {
   }

   public List<VirtualDeviceOption> getVirtualDeviceOption() {
      if (virtualDeviceOption == null) {
         virtualDeviceOption = new ArrayList<VirtualDeviceOption>();
      }
      return this.virtualDeviceOption;
   }

   public int getHwVersion() {
      return hwVersion;
   }

   public void setHwVersion(int value) {
      this.hwVersion = value;
   }
}
