/*
 * Stand-in for the vSphere SDK fault message exception InvalidStateFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class InvalidStateFaultMsg extends Exception {

   private InvalidState faultInfo;

   public InvalidStateFaultMsg(String message, InvalidState faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public InvalidState getFaultInfo() {
      return faultInfo;
   }
}
