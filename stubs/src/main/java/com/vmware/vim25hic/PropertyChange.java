/*
 * Stand-in for the vSphere SDK data object PropertyChange (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class PropertyChange {

   protected PropertyChangeOp op;
   protected String name;
   protected Object val;

   public PropertyChange() {
   }

   public PropertyChangeOp getOp() {
      return op;
   }

   public void setOp(PropertyChangeOp value) {
      this.op = value;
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
