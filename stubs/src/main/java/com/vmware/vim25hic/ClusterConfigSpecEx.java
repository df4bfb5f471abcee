/*
 * Stand-in for the vSphere SDK data object ClusterConfigSpecEx (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a cluster's HA configuration and the per-VM HA and DRS override lists. The vSphere SDK
 * class also carries drsConfig, rulesSpec and groupSpec, which this stub lacks.
 */
public class ClusterConfigSpecEx extends ComputeResourceConfigSpec {

   protected ClusterDasConfigInfo dasConfig;
   protected List<ClusterDasVmConfigSpec> dasVmConfigSpec;
   protected List<ClusterDrsVmConfigSpec> drsVmConfigSpec;

   public ClusterConfigSpecEx() {
   }

   public ClusterDasConfigInfo getDasConfig() {
      return dasConfig;
   }

   public void setDasConfig(ClusterDasConfigInfo value) {
      this.dasConfig = value;
   }

   public List<ClusterDasVmConfigSpec> getDasVmConfigSpec() {
      if (dasVmConfigSpec == null) {
         dasVmConfigSpec = new ArrayList<ClusterDasVmConfigSpec>();
      }
      return this.dasVmConfigSpec;
   }

   public List<ClusterDrsVmConfigSpec> getDrsVmConfigSpec() {
      if (drsVmConfigSpec == null) {
         drsVmConfigSpec = new ArrayList<ClusterDrsVmConfigSpec>();
      }
      return this.drsVmConfigSpec;
   }
}
