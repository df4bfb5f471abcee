/*
 * Stand-in for the vSphere SDK enumeration VirtualMachinePowerState (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Lacks the static fromValue(String) of the SDK enum, which maps a wire value back to its
 * constant.
 */
public enum VirtualMachinePowerState {

   POWERED_OFF("poweredOff"),
   POWERED_ON("poweredOn"),
   SUSPENDED("suspended");

   private final String value;

   VirtualMachinePowerState(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
