/*
 * Stand-in for the vSphere SDK data object VirtualMachineConfigOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a subset of the SDK fields (for example, no description or capabilities), and extends no
 * class, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineConfigOption {

   protected VirtualHardwareOption hardwareOptions;
   protected String version;
   protected List<VirtualDevice> defaultDevice;
   protected List<GuestOsDescriptor> guestOSDescriptor;

   public VirtualMachineConfigOption() {
   }

   public VirtualHardwareOption getHardwareOptions() {
      return hardwareOptions;
   }

   public void setHardwareOptions(VirtualHardwareOption value) {
      this.hardwareOptions = value;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public List<VirtualDevice> getDefaultDevice() {
      if (defaultDevice == null) {
         defaultDevice = new ArrayList<VirtualDevice>();
      }
      return this.defaultDevice;
   }

   public List<GuestOsDescriptor> getGuestOSDescriptor() {
      if (guestOSDescriptor == null) {
         guestOSDescriptor = new ArrayList<GuestOsDescriptor>();
      }
      return this.guestOSDescriptor;
   }
}
