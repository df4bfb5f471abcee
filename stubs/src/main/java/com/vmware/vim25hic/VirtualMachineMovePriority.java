/*
 * Stand-in for the vSphere SDK enumeration VirtualMachineMovePriority (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum VirtualMachineMovePriority {

   DEFAULT_PRIORITY("defaultPriority");

   private final String value;

   VirtualMachineMovePriority(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
