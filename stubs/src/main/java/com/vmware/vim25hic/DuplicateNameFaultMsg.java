/*
 * Stand-in for the vSphere SDK fault message exception DuplicateNameFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class DuplicateNameFaultMsg extends Exception {

   private DuplicateName faultInfo;

   public DuplicateNameFaultMsg(String message, DuplicateName faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public DuplicateNameFaultMsg(String message, DuplicateName faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public DuplicateName getFaultInfo() {
      return faultInfo;
   }
}
