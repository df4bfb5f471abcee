/*
 * Stand-in for the vSphere SDK data object CustomFieldStringValue (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CustomFieldStringValue extends CustomFieldValue {

   protected String value;

   public CustomFieldStringValue() {
   }

   public String getValue() {
      return value;
   }

   public void setValue(String value) {
      this.value = value;
   }
}
