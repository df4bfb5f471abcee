package com.vmware.daas.cloneprep.calc;

/**
 * Resource utilization metrics for a cluster
 */
public class Metric {

   private final String clusterMoid;
   private final double cpuReservedHA;
   private final double memReservedHA;
   private final double cpuUsageAbs;
   private final double memUsageAbs;
   private final boolean hasRecentEdrsScaleOutEvent;
   private final int availableHosts;

   /**
    * Initializes a new instance of the {@link Metric} class.
    *
    * @param clusterMoid                  Cluster MoId to which this metric belongs
    * @param cpuTotal                     Total CPU available in the Cluster
    * @param memTotal                     Total Memory available in the Cluster
    * @param cpuUsed                      CPU used from {@code cpuTotal}
    * @param memUsed                      Memory used from {@code memTotal}
    * @param cpuReservationMhz            CPU reservation configured on this cluster
    * @param memReservationMB             Memory reservation configured on this cluster
    * @param hasRecentEdrsScaleOutEvent   Has a recent EDRS triggered event occurred on this cluster
    * @param availableHosts               Number of available hosts
    */
   public Metric(final String clusterMoid, final long cpuTotal, final long memTotal,
                 final long cpuUsed, final long memUsed, final int cpuReservationMhz,
                 final int memReservationMB, final boolean hasRecentEdrsScaleOutEvent,
                 final int availableHosts) {
      this.clusterMoid = clusterMoid;
      this.availableHosts = availableHosts;
      this.hasRecentEdrsScaleOutEvent = hasRecentEdrsScaleOutEvent;
      // Usage as a percentage of the total; a zero or negative total yields 0, not NaN. Example:
      // cpuUsed 500 of cpuTotal 2000 gives 25.0.
      this.cpuUsageAbs = (cpuTotal > 0 ? ((cpuUsed * 100) / (double) cpuTotal) : 0);
      this.memUsageAbs = (memTotal > 0 ? ((memUsed * 100) / (double) memTotal) : 0);

      // Scale the reservation by n/(n-1) so it still fits if one host fails; with a single host no scaling is applied.
      double reservationPercent = availableHosts > 1 ? availableHosts / (double) (availableHosts - 1) : 1.0;

      // Reservation as a percentage of the total after HA scaling; zero or negative host counts
      // also get factor 1.0. Example: 4 hosts give 4/3, so 3000 MHz reserved of 12000 gives 33.33.
      // Not clamped, so it can exceed 100.
      this.cpuReservedHA = (cpuTotal > 0 ? (reservationPercent * cpuReservationMhz * 100 / (double) cpuTotal) : 0);
      this.memReservedHA = (memTotal > 0 ? (reservationPercent * memReservationMB * 100 / (double) memTotal) : 0);
   }

   /**
    * @return The cluster MoId of the metric.
    */
   public String getClusterMoid() {
      return this.clusterMoid;
   }

   /**
    * Gets the effective cpu in-use of this cluster and returns the max between reserved vs usage
    *
    * @return CPU util of cluster max(  CPU utilization, CPU reservation )
    */
   public double getEffectiveCpuUtilization() {
      // Both values are percentages, so whichever of reservation or actual use is higher drives
      // the result.
      return Math.max(this.cpuReservedHA, this.cpuUsageAbs);
   }

   /**
    * Gets the effective memory in-use of this cluster and returns the max between reserved vs usage.
    *
    * @return Memory util of cluster max( Memory utilization, Memory reservation )
    */
   public double getEffectiveMemUtilization() {
      // Same rule as CPU: the higher of the scaled reservation and actual use wins.
      return Math.max(this.memReservedHA, this.memUsageAbs);
   }

   /**
    * @return indicates if an EDRS based scale-out event occurred recently in this cluster
    */
   public boolean hasRecentEdrsScaleOutEvent() {
      return this.hasRecentEdrsScaleOutEvent;
   }

   @Override
   public String toString() {
      return "Metric{" +
              "clusterMoid=" + this.clusterMoid +
              ", cpuReservedHA=" + String.format( "%.2f" , this.cpuReservedHA ) +
              ", memReservedHA=" + String.format( "%.2f" , this.memReservedHA ) +
              ", cpuUsageAbs=" + String.format( "%.2f" , this.cpuUsageAbs ) +
              ", memUsageAbs=" + String.format( "%.2f" , this.memUsageAbs ) +
              ", recentEdrsScaleOut=" + hasRecentEdrsScaleOutEvent +
              ", availableHosts=" + availableHosts +
              '}';
   }
}
