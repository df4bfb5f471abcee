/*
 * Stand-in for the vSphere SDK fault message exception InvalidLocaleFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidLocaleFaultMsg extends Exception {

   private InvalidLocale faultInfo;

   public InvalidLocaleFaultMsg(String message, InvalidLocale faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidLocaleFaultMsg(String message, InvalidLocale faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public InvalidLocale getFaultInfo() {
      return faultInfo;
   }
}
