/*
 * Stand-in for the vSphere SDK data object ClusterUsageSummary (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterUsageSummary {

   protected int memReservationMB;
   protected int cpuReservationMhz;

   public ClusterUsageSummary() {
   }

   public int getMemReservationMB() {
      return memReservationMB;
   }

   public void setMemReservationMB(int value) {
      this.memReservationMB = value;
   }

   public int getCpuReservationMhz() {
      return cpuReservationMhz;
   }

   public void setCpuReservationMhz(int value) {
      this.cpuReservationMhz = value;
   }
}
