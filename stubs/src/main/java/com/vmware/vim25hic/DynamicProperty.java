/*
 * Stand-in for the vSphere SDK data object DynamicProperty (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class DynamicProperty {

   protected String name;
   protected Object val;

   public DynamicProperty() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public Object getVal() {
      return val;
   }

   public void setVal(Object value) {
      this.val = value;
   }
}
