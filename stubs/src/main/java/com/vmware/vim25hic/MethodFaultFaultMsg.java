/*
 * Stand-in for the vSphere SDK fault message exception MethodFaultFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class MethodFaultFaultMsg extends Exception {

   private MethodFault faultInfo;

   public MethodFaultFaultMsg(String message, MethodFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public MethodFaultFaultMsg(String message, MethodFault faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public MethodFault getFaultInfo() {
      return faultInfo;
   }
}
