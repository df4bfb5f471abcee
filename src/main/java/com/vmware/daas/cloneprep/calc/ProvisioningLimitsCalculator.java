package com.vmware.daas.cloneprep.calc;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.ProvisioningLimitsSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes a provisioning limit per cluster from the CPU and memory use of its hosts that are
 * available for provisioning. The result lies between minClusterProvLimit and maxVCProvLimit.
 */
public class ProvisioningLimitsCalculator {
   /** Logger instance */
   private static final Logger log = Logger.getLogger( ProvisioningLimitsCalculator.class );

   private final IVcSubsystem vcSubsystem;
   private final ProvisioningLimitsSpec limitSpec;

   /**
    * Selects which thresholds and which utilization the scaling helpers read.
    */
   private enum RESOURCE { MEMORY, CPU };

   /**
    * Initializes a new instance of the {@link ProvisioningLimitsCalculator} class.
    *
    * @param limitSpecVal Limits Spec provided to the method
    */
   public ProvisioningLimitsCalculator( final ProvisioningLimitsSpec limitSpecVal ) throws CPException {
      // Set the basic values from the request
      this.limitSpec = limitSpecVal;
      // Any CPException raised while obtaining the subsystem is thrown from the constructor, so no
      // calculator exists without one.
      this.vcSubsystem = getVcSubsystem( limitSpecVal.vcConnectionSpec );
   }

   /**
    * Calculates and returns the provisioning limits for all clusters known to {@code this.vcSubsystem}.
    *
    * @return  Map from the cluster moids to their provisioning limit.
    * @throws  CPException If the cluster information cannot be fetched
    */
   public Map<String, Integer> getProvisionLimits() throws CPException {
      final List<Metric> clusterMetrics = getClusterMetrics();
      return constructResponse( clusterMetrics );
   }

   /**
    * Computes the provision limit of each cluster from its CPU and memory utilization,
    * scaling linearly or inversely between the configured thresholds.
    */
   private Map<String, Integer> constructResponse( final List<Metric> metrics ) {
      final Map<String, Integer> limits = new HashMap<>();
      for ( Metric metric : metrics ) {
         Integer provLimit = null;
         // Midpoint of the two thresholds. For example, Lo 60 and Hi 80 give 70. If the threshold
         // fields are integers, the division truncates before widening.
         double memThresholdMid = ( this.limitSpec.memThresholdLo + this.limitSpec.memThresholdHi ) / 2;
         double cpuThresholdMid = ( this.limitSpec.cpuThresholdLo + this.limitSpec.cpuThresholdHi ) / 2;

         // An ignored resource (negative threshold) never makes this true. With both ignored,
         // every cluster falls to the else branch and gets maxVCProvLimit.
         if ( ( !isCpuIgnored() && !( metric.getEffectiveCpuUtilization() <= this.limitSpec.cpuThresholdLo ) ) ||
              ( !isMemoryIgnored() && !( metric.getEffectiveMemUtilization() <= this.limitSpec.memThresholdLo ) ) ) {
            // A single resource at or above its high threshold is enough to force the minimum,
            // whatever the other one shows.
            if ( ( !isCpuIgnored() && metric.getEffectiveCpuUtilization() >= this.limitSpec.cpuThresholdHi ) ||
                 ( !isMemoryIgnored() && metric.getEffectiveMemUtilization() >= this.limitSpec.memThresholdHi ) ) {
               // CPU/Mem utilization is very high, use minclusterprovlimit
               provLimit = this.limitSpec.minClusterProvLimit;
            } else if ( ( ( !isCpuIgnored() && metric.getEffectiveCpuUtilization() >= cpuThresholdMid ) ||
                          ( !isMemoryIgnored() && metric.getEffectiveMemUtilization() >= memThresholdMid ) ) &&
                        metric.hasRecentEdrsScaleOutEvent() ) {
               // Medium to high CPU/Mem utilization with a recent scale out
               int memScaledLimit = this.limitSpec.maxVCProvLimit, cpuScaledLimit = this.limitSpec.maxVCProvLimit;

               // Only resources at or above their midpoint are scaled. The other keeps
               // maxVCProvLimit, so the Math.min below picks the scaled one.
               if ( !isMemoryIgnored() && metric.getEffectiveMemUtilization() >= memThresholdMid ) {
                  // When there is memory utilization, its inversely scaled as usage becomes high
                  memScaledLimit = getInverselyScaledLimits( metric, memThresholdMid, RESOURCE.MEMORY );
               }

               if ( !isCpuIgnored() && metric.getEffectiveCpuUtilization() >= cpuThresholdMid ) {
                  // When there is cpu utilization, its inversely scaled as usage becomes high
                  cpuScaledLimit = getInverselyScaledLimits( metric, cpuThresholdMid, RESOURCE.CPU);
               }

               // Pick whichever of the memory and cpu scaled limits is lower,
               // so that either busy resource cuts down the limit
               provLimit = Math.min( memScaledLimit, cpuScaledLimit );

            } else {
               // Utilization between the low and high thresholds, scale linearly
               int memScaledLimit = this.limitSpec.maxVCProvLimit, cpuScaledLimit = this.limitSpec.maxVCProvLimit;

               // The test is strictly above Lo. A resource exactly at Lo keeps maxVCProvLimit.
               if ( !isMemoryIgnored() && metric.getEffectiveMemUtilization() > this.limitSpec.memThresholdLo ) {
                  // Memory util is above the low threshold
                  memScaledLimit = getLinearlyScaledLimits( metric, RESOURCE.MEMORY );
               }

               if ( !isCpuIgnored() && metric.getEffectiveCpuUtilization() > this.limitSpec.cpuThresholdLo ) {
                  // CPU util is above the low threshold
                  cpuScaledLimit = getLinearlyScaledLimits( metric, RESOURCE.CPU);
               }

               // pick lower of two
               provLimit = Math.min( memScaledLimit, cpuScaledLimit );
            }
         } else {
            // CPU/Mem utilization is low, maxout the limit
            provLimit = this.limitSpec.maxVCProvLimit;
         }

         // Keyed by moid. If two compute resources report the same moid, the later one overwrites
         // the earlier limit.
         limits.put( metric.getClusterMoid(), provLimit );
      }

      log.debug( "Provisioning Limits : {}", limits  );
      return limits;
   }

   /**
    * Gets the cluster moids and builds {@link Metric} from Vc
    */
   private List<Metric> getClusterMetrics() throws CPVcSubsystemException, CPVcException {
      // Get all clusters from Vc
      final Set<CPComputeResource> clusterResources = this.vcSubsystem.getAllClusterComputeResources();

      // Now calculate for each of these clusters
      final List<Metric> metrics = new ArrayList<>();
      for ( CPComputeResource computeResource : clusterResources ) {
         // Sums are kept as long. Per-host usage values are converted with intValue() before they
         // are added.
         long cpuUsed = 0;
         long memUsed = 0;
         long cpuTotal = 0;
         long memTotal = 0;
         int availableHostCount = 0;

         // Get all hosts in the cluster from Vc
         final List<CPHost> hosts = this.vcSubsystem.getAllHostsInCluster( computeResource );
         for ( CPHost host : hosts ) {
            // Null hosts and hosts not available for provisioning add nothing. A cluster with none
            // still gets a Metric, with zero totals and availableHostCount 0.
            if ( host != null && host.isAvailableForProvisioning() ) {
               // Missing usage counts as 0, but the host still adds its capacity and is counted.
               cpuUsed += ( host.getOverallCpuUsageInMHz() == null ) ? 0 : host.getOverallCpuUsageInMHz().intValue();
               memUsed += ( host.getOverallMemUsageInMB() == null ) ? 0 : host.getOverallMemUsageInMB().intValue();
               // Capacity is cores times per-core speed, e.g. 16 cores x 2400 MHz = 38400 MHz.
               cpuTotal += ( host.getNumOfCores() * host.getTotalCpuInMHzPerCore() );
               memTotal += host.getTotalMemInMB();
               ++availableHostCount;
            }
         }

         // Construct and return metric
         metrics.add( new Metric( computeResource.getMoid(), cpuTotal, memTotal, cpuUsed, memUsed, computeResource.getCpuReservationMhz(),
                                  computeResource.getMemReservationMB(), computeResource.hasRecentEdrsScaleOutEvent(), availableHostCount ) );
      }

      if ( log.isDebugEnabled() ) {
         log.debug( "Metrics computed " + metrics );
      }

      return metrics;
   }

   /**
    * Gets the scaled limits linearly for memory or CPU metric.
    * This method does not handle neither the scale out case (recent EDRS trigger), nor the very high or very low utilization case.
    * 
    * @param metric   Metric for which thresholds have been violated
    * @param thresholdViolated  Resource whose threshold is violated.
    * @return  Linearly scaled limit based on memory or CPU utilization.
    */
   private int getLinearlyScaledLimits(final Metric metric, final RESOURCE thresholdViolated) {
      // These initial values only satisfy definite assignment. Both enum constants overwrite them.
      double thresholdDiff = 1;
      double usageDiff = 0;

      // Based on threshold type, compute the ranges
      switch(thresholdViolated) {
         case MEMORY:
            thresholdDiff = this.limitSpec.memThresholdHi - this.limitSpec.memThresholdLo;
            usageDiff = metric.getEffectiveMemUtilization() - this.limitSpec.memThresholdLo;
            break;

         case CPU:
            thresholdDiff = this.limitSpec.cpuThresholdHi - this.limitSpec.cpuThresholdLo;
            usageDiff = metric.getEffectiveCpuUtilization() - this.limitSpec.cpuThresholdLo;
            break;
      }

      // Do a linear scale down with the start and end points as maxvcprovlimit and minclusterprovlimit respectively
      int scaledLimit = (int)Math.round( this.limitSpec.maxVCProvLimit - ((this.limitSpec.maxVCProvLimit - this.limitSpec.minClusterProvLimit) * usageDiff) / thresholdDiff );
      // Example: max 20, min 4, Lo 60, Hi 80, usage 70 gives 20 - 16*10/20 = 12. The floor keeps
      // the result at min or above if usage passes Hi.
      return Math.max( this.limitSpec.minClusterProvLimit, scaledLimit );
   }

   /**
    * Gets the inversely scaled limit for memory or CPU metric.
    * Used for the scale-out case (recent EDRS trigger) with medium to high utilization.
    *
    * @param metric        Metric instance for which the limit has to be computed
    * @param thresholdMid  Threshold midpoint between low and high for memory or CPU.
    * @param thresholdType Resource whose threshold is violated.
    * @return  Inversely scaled limit for memory or cpu.
    */
   private int getInverselyScaledLimits(final Metric metric, final double thresholdMid, final RESOURCE thresholdType) {
      // These initial values only satisfy definite assignment. Both enum constants overwrite them.
      double thresholdHi = 100;
      double x = thresholdMid;
      switch(thresholdType) {
         case MEMORY:
            thresholdHi = this.limitSpec.memThresholdHi;
            x = metric.getEffectiveMemUtilization();
            break;

         case CPU:
            thresholdHi = this.limitSpec.cpuThresholdHi;
            x = metric.getEffectiveCpuUtilization();
            break;
      }

      // We don't have a linear relationship here. So we use an inverse relation
      double provLimitMid = ( this.limitSpec.minClusterProvLimit + this.limitSpec.maxVCProvLimit ) / 2.0;
      // Example: min 4 and max 20 give provLimitMid 12 and concDiff 8.
      double concDiff = this.limitSpec.maxVCProvLimit - provLimitMid;

      double usageDiffHi = ( thresholdHi - x );
      // The +1 keeps the denominator nonzero when x equals the midpoint exactly.
      double usageDiffLo = ( x - thresholdMid + 1 );
      // This is positive: the caller gets here only with x below Hi and at or above the midpoint.
      double thresholdRatio = (thresholdHi - thresholdMid);

      // Example with Hi 80 and mid 70: x 70 gives 4 + 8*10/(1*10) = 12, and x 75 gives 4 +
      // 8*5/(6*10) = 4.67, rounded to 5. Near Hi the result approaches min.
      int scaledLimit = (int)Math.round( this.limitSpec.minClusterProvLimit + (concDiff * usageDiffHi) / (usageDiffLo * thresholdRatio) );
      return Math.max( this.limitSpec.minClusterProvLimit, scaledLimit );
   }

   /**
    * A null parentsDisabled is passed as false.
    */
   private IVcSubsystem getVcSubsystem( final VcConfig.VcConnectionSpec vcSpec ) throws CPException {
      final VimClientConfig vcConfig = new VimClientConfig( vcSpec.vcConnId.urlEndPoint,
                                                            vcSpec.vcConnId.userName,
                                                            vcSpec.password, true,
                                                            vcSpec.sslCertThumbprint,
                                                            vcSpec.sslCertThumbprintAlgo,
                                                            vcSpec.computePolicies,
                                                            vcSpec.featureSet,
                                                            Boolean.TRUE.equals( vcSpec.parentsDisabled ) );
      return VcSubsystemFactory.getInstance().getVcSubsystem( vcConfig );
   }

   /**
    * Marks the CPU thresholds of the request as ignored
    *
    * @param requestSpec - Request that needs to be updated
    */
   public static void ignoreCPU(final ProvisioningLimitsSpec requestSpec) {
      // The spec object is changed in place. The calculator keeps a reference to the same spec, so
      // this also affects a calculator already built from it.
      requestSpec.cpuThresholdLo = -1;
      requestSpec.cpuThresholdHi = -1;
   }

   /**
    * Marks the memory thresholds of the request as ignored.
    *
    * @param requestSpec - Request that needs to be updated
    */
   public static void ignoreMemory(final ProvisioningLimitsSpec requestSpec) {
      requestSpec.memThresholdLo = -1;
      requestSpec.memThresholdHi = -1;
   }

   /**
    * @return true if cpu usage has to be ignored
    */
   private boolean isCpuIgnored() {
      // A negative value on either bound ignores the resource, not only the -1 set by ignoreCPU.
      return ( this.limitSpec.cpuThresholdLo < 0 || this.limitSpec.cpuThresholdHi < 0 );
   }

   /**
    * @return true if memory usage has to be ignored
    */
   private boolean isMemoryIgnored() {
      return ( this.limitSpec.memThresholdLo < 0 || this.limitSpec.memThresholdHi < 0 );
   }
}
