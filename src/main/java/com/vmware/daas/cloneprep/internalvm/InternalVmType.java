/*
 * Lists the internal VM kinds, each with a fixed name prefix string returned by getPrefix.
 */
package com.vmware.daas.cloneprep.internalvm;

public enum InternalVmType {

   INTERNAL_TEMPLATE("cp-template-"), REPLICA("cp-replica-"), PARENT("cp-parent-"), RESYNC_SURROGATE("");

   private final String prefix;

   InternalVmType(String prefix) {
      this.prefix = prefix;
   }

   public String getPrefix() {
      return prefix;
   }
}
