/*
 * Stand-in for the vSphere SDK fault message exception InvalidPropertyFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidPropertyFaultMsg extends Exception {

   private InvalidProperty faultInfo;

   public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidPropertyFaultMsg(String message, InvalidProperty faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public InvalidProperty getFaultInfo() {
      return faultInfo;
   }
}
