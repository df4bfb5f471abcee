/*
 * Stand-in for the vSphere SDK data object HostGraphicsConfig (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class HostGraphicsConfig {

   protected String sharedPassthruAssignmentPolicy;

   public HostGraphicsConfig() {
   }

   public String getSharedPassthruAssignmentPolicy() {
      return sharedPassthruAssignmentPolicy;
   }

   public void setSharedPassthruAssignmentPolicy(String value) {
      this.sharedPassthruAssignmentPolicy = value;
   }
}
