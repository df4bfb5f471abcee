/*
 * Stand-in for the vSphere SDK data object ClusterDasVmConfigSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterDasVmConfigSpec extends ArrayUpdateSpec {

   protected ClusterDasVmConfigInfo info;

   public ClusterDasVmConfigSpec() {
   }

   public ClusterDasVmConfigInfo getInfo() {
      return info;
   }

   public void setInfo(ClusterDasVmConfigInfo value) {
      this.info = value;
   }
}
