/*
 * Stand-in for the vSphere SDK data object ClusterDrsVmConfigSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterDrsVmConfigSpec extends ArrayUpdateSpec {

   protected ClusterDrsVmConfigInfo info;

   public ClusterDrsVmConfigSpec() {
   }

   public ClusterDrsVmConfigInfo getInfo() {
      return info;
   }

   public void setInfo(ClusterDrsVmConfigInfo value) {
      this.info = value;
   }
}
