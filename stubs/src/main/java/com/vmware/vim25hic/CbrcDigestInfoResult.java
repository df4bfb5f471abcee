/*
 * Stand-in for the vSphere SDK data object CbrcDigestInfoResult (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CbrcDigestInfoResult {

   protected Object info;
   protected LocalizedMethodFault fault;

   public CbrcDigestInfoResult() {
   }

   public Object getInfo() {
      return info;
   }

   public void setInfo(Object value) {
      this.info = value;
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }
}
