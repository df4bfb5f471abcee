/*
 * Stand-in for the vSphere SDK enumeration VirtualDeviceConfigSpecOperation (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum VirtualDeviceConfigSpecOperation {

   ADD("add"),
   REMOVE("remove"),
   EDIT("edit");

   private final String value;

   VirtualDeviceConfigSpecOperation(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
