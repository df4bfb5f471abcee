/*
 * Stand-in for the vSphere SDK enumeration VirtualMachineRelocateTransformation (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum VirtualMachineRelocateTransformation {

   SPARSE("sparse");

   private final String value;

   VirtualMachineRelocateTransformation(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
