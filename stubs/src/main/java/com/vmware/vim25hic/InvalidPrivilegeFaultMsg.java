/*
 * Stand-in for the vSphere SDK fault message exception InvalidPrivilegeFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidPrivilegeFaultMsg extends Exception {

   private InvalidPrivilege faultInfo;

   public InvalidPrivilegeFaultMsg(String message, InvalidPrivilege faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidPrivilegeFaultMsg(String message, InvalidPrivilege faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public InvalidPrivilege getFaultInfo() {
      return faultInfo;
   }
}
