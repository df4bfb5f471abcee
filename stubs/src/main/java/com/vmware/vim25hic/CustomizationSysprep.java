/*
 * Stand-in for the vSphere SDK data object CustomizationSysprep (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomizationSysprep extends CustomizationIdentitySettings {

   protected CustomizationIdentification identification;

   public CustomizationSysprep() {
   }

   public CustomizationIdentification getIdentification() {
      return identification;
   }

   public void setIdentification(CustomizationIdentification value) {
      this.identification = value;
   }
}
