/*
 * Stand-in for the vSphere SDK data object CustomFieldValue (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomFieldValue {

   protected int key;

   public CustomFieldValue() {
   }

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }
}
