/*
 * Stand-in for the vSphere SDK data object CustomizationSpecItem (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomizationSpecItem {

   protected CustomizationSpec spec;

   public CustomizationSpecItem() {
   }

   public CustomizationSpec getSpec() {
      return spec;
   }

   public void setSpec(CustomizationSpec value) {
      this.spec = value;
   }
}
