/*
 * Stand-in for the vSphere SDK data object VirtualMachineSummary (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineSummary {

   protected VirtualMachineConfigSummary config;

   public VirtualMachineSummary() {
   }

   public VirtualMachineConfigSummary getConfig() {
      return config;
   }

   public void setConfig(VirtualMachineConfigSummary value) {
      this.config = value;
   }
}
