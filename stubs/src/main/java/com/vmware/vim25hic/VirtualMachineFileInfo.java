/*
 * Stand-in for the vSphere SDK data object VirtualMachineFileInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineFileInfo {

   protected String vmPathName;

   public VirtualMachineFileInfo() {
   }

   public String getVmPathName() {
      return vmPathName;
   }

   public void setVmPathName(String value) {
      this.vmPathName = value;
   }
}
