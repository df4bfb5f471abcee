/*
 * Stand-in for the vSphere SDK data object ClusterComputeResourceSummary (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterComputeResourceSummary extends ComputeResourceSummary {

   protected ClusterDasAdmissionControlInfo admissionControlInfo;
   protected ClusterUsageSummary usageSummary;

   public ClusterComputeResourceSummary() {
   }

   public ClusterDasAdmissionControlInfo getAdmissionControlInfo() {
      return admissionControlInfo;
   }

   public void setAdmissionControlInfo(ClusterDasAdmissionControlInfo value) {
      this.admissionControlInfo = value;
   }

   public ClusterUsageSummary getUsageSummary() {
      return usageSummary;
   }

   public void setUsageSummary(ClusterUsageSummary value) {
      this.usageSummary = value;
   }
}
