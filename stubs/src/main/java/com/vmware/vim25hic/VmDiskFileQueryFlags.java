/*
 * Stand-in for the vSphere SDK data object VmDiskFileQueryFlags (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VmDiskFileQueryFlags {

   protected Boolean controllerType;

   public VmDiskFileQueryFlags() {
   }

   public Boolean isControllerType() {
      return controllerType;
   }

   public void setControllerType(Boolean value) {
      this.controllerType = value;
   }
}
