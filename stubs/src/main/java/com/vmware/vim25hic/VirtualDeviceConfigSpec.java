/*
 * Stand-in for the vSphere SDK data object VirtualDeviceConfigSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends no class, whereas the SDK class extends DynamicData.
 */
public class VirtualDeviceConfigSpec {

   protected VirtualDeviceConfigSpecOperation operation;
   protected VirtualDevice device;
   protected VirtualDeviceConfigSpecFileOperation fileOperation;
   protected List<VirtualMachineProfileSpec> profile;

   public VirtualDeviceConfigSpec() {
   }

   public VirtualDeviceConfigSpecOperation getOperation() {
      return operation;
   }

   public void setOperation(VirtualDeviceConfigSpecOperation value) {
      this.operation = value;
   }

   public VirtualDevice getDevice() {
      return device;
   }

   public void setDevice(VirtualDevice value) {
      this.device = value;
   }

   public VirtualDeviceConfigSpecFileOperation getFileOperation() {
      return fileOperation;
   }

   public void setFileOperation(VirtualDeviceConfigSpecFileOperation value) {
      this.fileOperation = value;
   }

   public List<VirtualMachineProfileSpec> getProfile() {
      if (profile == null) {
         profile = new ArrayList<VirtualMachineProfileSpec>();
      }
      return this.profile;
   }
}
