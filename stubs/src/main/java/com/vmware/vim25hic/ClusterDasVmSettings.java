/*
 * Stand-in for the vSphere SDK data object ClusterDasVmSettings (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterDasVmSettings {

   protected String restartPriority;

   public ClusterDasVmSettings() {
   }

   public String getRestartPriority() {
      return restartPriority;
   }

   public void setRestartPriority(String value) {
      this.restartPriority = value;
   }
}
