/*
 * Stand-in for the vSphere SDK data object CustomizationWinOptions (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomizationWinOptions extends CustomizationOptions {

   protected CustomizationSysprepRebootOption reboot;

   public CustomizationWinOptions() {
   }

   public CustomizationSysprepRebootOption getReboot() {
      return reboot;
   }

   public void setReboot(CustomizationSysprepRebootOption value) {
      this.reboot = value;
   }
}
