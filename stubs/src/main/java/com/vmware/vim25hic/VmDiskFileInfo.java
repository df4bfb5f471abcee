/*
 * Stand-in for the vSphere SDK data object VmDiskFileInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VmDiskFileInfo extends FileInfo {

   protected String controllerType;

   public VmDiskFileInfo() {
   }

   public String getControllerType() {
      return controllerType;
   }

   public void setControllerType(String value) {
      this.controllerType = value;
   }
}
