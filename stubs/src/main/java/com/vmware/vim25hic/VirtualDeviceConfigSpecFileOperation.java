/*
 * Stand-in for the vSphere SDK enumeration VirtualDeviceConfigSpecFileOperation (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum VirtualDeviceConfigSpecFileOperation {

   CREATE("create"),
   DESTROY("destroy");

   private final String value;

   VirtualDeviceConfigSpecFileOperation(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
