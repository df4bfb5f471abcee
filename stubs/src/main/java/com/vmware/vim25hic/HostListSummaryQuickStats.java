/*
 * Stand-in for the vSphere SDK data object HostListSummaryQuickStats (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class HostListSummaryQuickStats {

   protected Integer overallCpuUsage;
   protected Integer overallMemoryUsage;

   public HostListSummaryQuickStats() {
   }

   public Integer getOverallCpuUsage() {
      return overallCpuUsage;
   }

   public void setOverallCpuUsage(Integer value) {
      this.overallCpuUsage = value;
   }

   public Integer getOverallMemoryUsage() {
      return overallMemoryUsage;
   }

   public void setOverallMemoryUsage(Integer value) {
      this.overallMemoryUsage = value;
   }
}
