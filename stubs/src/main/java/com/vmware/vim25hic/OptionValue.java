/*
 * Stand-in for the vSphere SDK data object OptionValue (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class OptionValue {

   protected String key;
   protected Object value;

   public OptionValue() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}
