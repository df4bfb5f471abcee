/*
 * Stand-in for the vSphere SDK data object LocalizedMethodFault (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the SDK class, this extends no DynamicData.
 */
public class LocalizedMethodFault {

   protected String localizedMessage;
   protected MethodFault fault;

   public LocalizedMethodFault() {
   }

   public String getLocalizedMessage() {
      return localizedMessage;
   }

   public void setLocalizedMessage(String value) {
      this.localizedMessage = value;
   }

   public MethodFault getFault() {
      return fault;
   }

   public void setFault(MethodFault value) {
      this.fault = value;
   }
}
