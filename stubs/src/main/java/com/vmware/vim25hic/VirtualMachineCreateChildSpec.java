/*
 * Stand-in for the vSphere SDK data object VirtualMachineCreateChildSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineCreateChildSpec {

   protected boolean persistent;
   protected List<OptionValue> configParams;
   protected VirtualMachineRelocateSpec location;

   public VirtualMachineCreateChildSpec() {
   }

   public boolean isPersistent() {
      return persistent;
   }

   public void setPersistent(boolean value) {
      this.persistent = value;
   }

   public List<OptionValue> getConfigParams() {
      if (configParams == null) {
         configParams = new ArrayList<OptionValue>();
      }
      return this.configParams;
   }

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }
}
