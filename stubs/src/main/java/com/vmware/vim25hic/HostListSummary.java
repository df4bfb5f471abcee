/*
 * Stand-in for the vSphere SDK data object HostListSummary (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class HostListSummary {

   protected HostListSummaryQuickStats quickStats;

   public HostListSummary() {
   }

   public HostListSummaryQuickStats getQuickStats() {
      return quickStats;
   }

   public void setQuickStats(HostListSummaryQuickStats value) {
      this.quickStats = value;
   }
}
