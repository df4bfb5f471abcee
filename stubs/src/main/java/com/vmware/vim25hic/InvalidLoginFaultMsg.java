/*
 * Stand-in for the vSphere SDK fault message exception InvalidLoginFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidLoginFaultMsg extends Exception {

   private InvalidLogin faultInfo;

   public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidLoginFaultMsg(String message, InvalidLogin faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public InvalidLogin getFaultInfo() {
      return faultInfo;
   }
}
