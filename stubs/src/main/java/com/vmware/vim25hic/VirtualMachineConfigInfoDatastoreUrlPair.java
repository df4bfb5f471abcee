/*
 * Stand-in for the vSphere SDK data object VirtualMachineConfigInfoDatastoreUrlPair (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineConfigInfoDatastoreUrlPair {

   protected String name;

   public VirtualMachineConfigInfoDatastoreUrlPair() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }
}
