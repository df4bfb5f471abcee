/*
 * Stand-in for the vSphere SDK data object ClusterConfigInfoEx (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterConfigInfoEx {

   protected ClusterDasConfigInfo dasConfig;

   public ClusterConfigInfoEx() {
   }

   public ClusterDasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public void setDasConfig(ClusterDasConfigInfo value) {
      this.dasConfig = value;
   }
}
