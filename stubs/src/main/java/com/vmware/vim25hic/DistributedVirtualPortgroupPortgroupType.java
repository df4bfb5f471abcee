/*
 * Stand-in for the vSphere SDK enumeration DistributedVirtualPortgroupPortgroupType (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public enum DistributedVirtualPortgroupPortgroupType {

   EARLY_BINDING("earlyBinding"),
   EPHEMERAL("ephemeral");

   private final String value;

   DistributedVirtualPortgroupPortgroupType(String v) {
      value = v;
   }

   public String value() {
      return value;
   }
}
