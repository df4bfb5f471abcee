/*
 * Stand-in for the vSphere SDK data object CbrcDigestConfigureResult (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class CbrcDigestConfigureResult {

   protected LocalizedMethodFault fault;
   protected CbrcDeviceSpec spec;

   public CbrcDigestConfigureResult() {
   }

   public LocalizedMethodFault getFault() {
      return fault;
   }

   public void setFault(LocalizedMethodFault value) {
      this.fault = value;
   }

   public CbrcDeviceSpec getSpec() {
      return spec;
   }

   public void setSpec(CbrcDeviceSpec value) {
      this.spec = value;
   }
}
