/*
 * Stand-in for the vSphere SDK data object ClusterConfigInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterConfigInfo {

   protected List<ClusterDasVmConfigInfo> dasVmConfig;
   protected List<ClusterDrsVmConfigInfo> drsVmConfig;
   protected ClusterDasConfigInfo dasConfig;

   public ClusterConfigInfo() {
   }

   public List<ClusterDasVmConfigInfo> getDasVmConfig() {
      if (dasVmConfig == null) {
         dasVmConfig = new ArrayList<ClusterDasVmConfigInfo>();
      }
      return this.dasVmConfig;
   }

   public List<ClusterDrsVmConfigInfo> getDrsVmConfig() {
      if (drsVmConfig == null) {
         drsVmConfig = new ArrayList<ClusterDrsVmConfigInfo>();
      }
      return this.drsVmConfig;
   }

   public ClusterDasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public void setDasConfig(ClusterDasConfigInfo value) {
      this.dasConfig = value;
   }
}
