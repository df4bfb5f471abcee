/*
 * Stand-in for the vSphere SDK enumeration KmipClusterInfoKmsManagementType (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the SDK enum, this stub has no static fromValue lookup from wire string to constant.
 */
public enum KmipClusterInfoKmsManagementType {

   NATIVE_PROVIDER("nativeProvider");

   private final String value;

   KmipClusterInfoKmsManagementType(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
