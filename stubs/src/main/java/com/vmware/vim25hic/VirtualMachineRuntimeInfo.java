/*
 * Stand-in for the vSphere SDK data object VirtualMachineRuntimeInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineRuntimeInfo {

   protected Boolean instantCloneFrozen;
   protected VirtualMachinePowerState powerState;
   protected ManagedObjectReference host;

   public VirtualMachineRuntimeInfo() {
   }

   public VirtualMachinePowerState getPowerState() {
      return powerState;
   }

   public void setPowerState(VirtualMachinePowerState value) {
      this.powerState = value;
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }

   public Boolean isInstantCloneFrozen() {
      return instantCloneFrozen;
   }

   public void setInstantCloneFrozen(Boolean value) {
      this.instantCloneFrozen = value;
   }
}
