/*
 * Stand-in for the vSphere SDK fault message exception InvalidCollectorVersionFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidCollectorVersionFaultMsg extends Exception {

   private InvalidCollectorVersion faultInfo;

   public InvalidCollectorVersionFaultMsg(String message, InvalidCollectorVersion faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidCollectorVersionFaultMsg(String message, InvalidCollectorVersion faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public InvalidCollectorVersion getFaultInfo() {
      return faultInfo;
   }
}
