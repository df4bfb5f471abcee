/*
 * Stand-in for the vSphere SDK enumeration CustomizationSysprepRebootOption (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum CustomizationSysprepRebootOption {

   SHUTDOWN("shutdown");

   private final String value;

   CustomizationSysprepRebootOption(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
