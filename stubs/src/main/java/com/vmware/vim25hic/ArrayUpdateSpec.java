/*
 * Stand-in for the vSphere SDK data object ArrayUpdateSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ArrayUpdateSpec {

   protected ArrayUpdateOperation operation;

   public ArrayUpdateSpec() {
   }

   public ArrayUpdateOperation getOperation() {
      return operation;
   }

   public void setOperation(ArrayUpdateOperation value) {
      this.operation = value;
   }
}
