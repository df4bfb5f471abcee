/*
 * Stand-in for the vSphere SDK fault message exception RuntimeFaultFaultMsg (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class RuntimeFaultFaultMsg extends Exception {

   private RuntimeFault faultInfo;

   public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo) {
      super(message);
      this.faultInfo = faultInfo;
   }

   public RuntimeFaultFaultMsg(String message, RuntimeFault faultInfo, Throwable cause) {
      super(message, cause);
      this.faultInfo = faultInfo;
   }

   public RuntimeFault getFaultInfo() {
      return faultInfo;
   }
}
