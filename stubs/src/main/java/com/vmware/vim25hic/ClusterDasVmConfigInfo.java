/*
 * Stand-in for the vSphere SDK data object ClusterDasVmConfigInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterDasVmConfigInfo {

   protected ManagedObjectReference key;
   protected ClusterDasVmSettings dasSettings;

   public ClusterDasVmConfigInfo() {
   }

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public ClusterDasVmSettings getDasSettings() {
      return dasSettings;
   }

   public void setDasSettings(ClusterDasVmSettings value) {
      this.dasSettings = value;
   }
}
