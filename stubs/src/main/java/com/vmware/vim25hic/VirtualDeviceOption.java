/*
 * Stand-in for the vSphere SDK data object VirtualDeviceOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDeviceOption {

   protected String type;

   public VirtualDeviceOption() {
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }
}
