/*
 * Stand-in for the vSphere SDK data object IntOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class IntOption {

   protected int max;

   public IntOption() {
   }

   public int getMax() {
      return max;
   }

   public void setMax(int value) {
      this.max = value;
   }
}
