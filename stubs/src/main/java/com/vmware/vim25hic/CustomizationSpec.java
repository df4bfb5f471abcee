/*
 * Stand-in for the vSphere SDK data object CustomizationSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomizationSpec {

   protected CustomizationOptions options;
   protected CustomizationIdentitySettings identity;

   public CustomizationSpec() {
   }

   public CustomizationOptions getOptions() {
      return options;
   }

   public void setOptions(CustomizationOptions value) {
      this.options = value;
   }

   public CustomizationIdentitySettings getIdentity() {
      return identity;
   }

   public void setIdentity(CustomizationIdentitySettings value) {
      this.identity = value;
   }
}
