/*
 * Cached view of a vCenter compute resource that may or may not be a cluster. A BasicProperties
 * object, filled by cache code through its setters, holds the hosts, datastores, cluster summary,
 * extended configuration and reservations. isFailoverHost combines the HA settings from the
 * configuration with the summary's admission-control info to decide whether a host is a dedicated
 * failover host. A static helper builds an event filter for EDRS scale-out recommendation events,
 * and the matching flag on the object is set from outside.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ClusterComputeResourceSummary;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ClusterDasConfigInfo;
import com.vmware.vim25hic.ClusterFailoverHostAdmissionControlInfo;
import com.vmware.vim25hic.ClusterFailoverHostAdmissionControlInfoHostStatus;
import com.vmware.vim25hic.ClusterUsageSummary;
import com.vmware.vim25hic.ComputeResourceSummary;
import com.vmware.vim25hic.EventFilterSpec;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents a VC Compute Resource.
 */
public class CPComputeResource extends CachedObject {
   private static final Logger log = Logger.getLogger(CPComputeResource.class);
   private static final String EDRS_SCALE_OUT_EVENT = "EdrsScaleOutRecommendationEvent";

   CPComputeResource(final ObjectStore store, final String moid) {
      super(store, moid);
   }

   /**
    * Stays false until setCluster is called.
    */
   private Boolean isCluster = false;
   // True if "EdrsScaleOutRecommendationEvent" is triggered recently.
   private boolean hasRecentEdrsScaleOutEvent = false;

   /**
    * Package-private so cache code can fill it directly. The getters return its fields unchanged,
    * so hosts, datastores, summary, configuration and the skip flag are null until their setter
    * runs, while reservations default to 0.
    */
   BasicProperties basic = new BasicProperties();

   public Set<String> getHosts() {
      return this.basic.hosts;
   }

   public Set<String> getDatastores() {
      return this.basic.datastores;
   }

   public ClusterComputeResourceSummary getSummary() {
      return this.basic.summary;
   }

   public ClusterConfigInfoEx getConfigurationEx() {
      return this.basic.configurationEx;
   }

   public int getMemReservationMB() {
      return this.basic.memReservationMB;
   }

   public int getCpuReservationMhz() {
      return this.basic.cpuReservationMhz;
   }

   /**
    * Boxed, so it returns null when the flag was never set.
    */
   public Boolean isSkipMaintenance() {
      return basic.skipMaintenance;
   }

   /**
    * Returns true only when HA and admission control are both enabled, the admission-control info
    * is the failover-host kind, and its host status list names hostMoid. Any missing or disabled
    * piece gives false. For example, with status entries for host-10 and host-12, "host-12" gives
    * true and "host-11" gives false.
    */
   public boolean isFailoverHost(String hostMoid) {
      ClusterConfigInfoEx clusterCongiruationEx = getConfigurationEx();
      if (clusterCongiruationEx == null || clusterCongiruationEx.getDasConfig() == null) {
         log.error("Failed to get cluster's dasConfig.");
         return false;
      }

      ClusterDasConfigInfo dasConfig = clusterCongiruationEx.getDasConfig();
      if (!dasConfig.isEnabled() || !dasConfig.isAdmissionControlEnabled()) {
         log.trace("HA or Admission Control Policy is disabled, failover host is not applicable for {}.", getName());
         return false;
      }

      log.trace("HA and Admission Control Policy is enabled, check if {} is failover host", hostMoid);

      ClusterComputeResourceSummary summary = getSummary();
      if (summary == null || summary.getAdmissionControlInfo() == null
          || !(summary.getAdmissionControlInfo() instanceof ClusterFailoverHostAdmissionControlInfo)) {
         return false;
      }

      ClusterFailoverHostAdmissionControlInfo info = (ClusterFailoverHostAdmissionControlInfo) summary.
          getAdmissionControlInfo();
      if (info == null || info.getHostStatus() == null) {
         return false;
      }

      Set<String> failoverHosts = new HashSet<>();
      List<ClusterFailoverHostAdmissionControlInfoHostStatus> status = info.getHostStatus();
      if (status == null || status.isEmpty()) {
         return false;
      }

      // Collects each listed host's managed object id value into a set, then tests hostMoid for
      // membership.
      for (ClusterFailoverHostAdmissionControlInfoHostStatus statu : status) {
         failoverHosts.add(statu.getHost().getValue());
      }

      return failoverHosts.contains(hostMoid);
   }

   /**
    * Counts hosts, so hosts must have been set first.
    */
   public int size() {
      return basic.hosts.size();
   }

   public Boolean IsCluster() {
      return isCluster;
   }

   void setCluster(Boolean isCluster) {
      this.isCluster = isCluster;
   }

   public boolean hasRecentEdrsScaleOutEvent() {
      return hasRecentEdrsScaleOutEvent;
   }

   public void setRecentEdrsScaleOutEvent(boolean hasRecentEdrsScaleOutEvent) {
      this.hasRecentEdrsScaleOutEvent = hasRecentEdrsScaleOutEvent;
   }

   /**
    * The anonymous subclass only adds a chaining setter that appends to getEventTypeId(). The
    * returned spec lists EdrsScaleOutRecommendationEvent as its sole event type.
    */
   public static EventFilterSpec getFilterSpecForEdrs() {
      EventFilterSpec filterSpec = new EventFilterSpec() {
         // Adds the given event type id to the filter's event type list.
         public EventFilterSpec setEventTypeId(String event) {
            getEventTypeId().add(event);
            return this;
         }
      }.setEventTypeId(EDRS_SCALE_OUT_EVENT);
      return filterSpec;
   }

   public static class BasicProperties {
      private Set<String> hosts;
      private Set<String> datastores;
      private ClusterComputeResourceSummary summary;
      private ClusterConfigInfoEx configurationEx;
      private int memReservationMB = 0;
      private int cpuReservationMhz = 0;
      private Boolean skipMaintenance;

      public void setHosts(Set<String> hosts) {
         this.hosts = hosts;
      }

      public void setDatastores(Set<String> datastores) {
         this.datastores = datastores;
      }

      /**
       * A summary that is not a cluster summary is ignored, leaving the stored summary and
       * reservations unchanged. For a cluster summary, memory and CPU reservations are copied from
       * its usage summary when one is present.
       */
      public void setSummary(ComputeResourceSummary summary) {
         if (summary instanceof ClusterComputeResourceSummary) {
            this.summary = (ClusterComputeResourceSummary) summary;
            ClusterUsageSummary usage = this.summary.getUsageSummary();
            if (usage != null) {
               this.memReservationMB = usage.getMemReservationMB();
               this.cpuReservationMhz = usage.getCpuReservationMhz();
            }
         }
      }

      public void setConfigurationEx(ClusterConfigInfoEx configurationEx) {
         this.configurationEx = configurationEx;
      }

      public void setSkipMaintenance(Boolean skipMaintenance) {
         this.skipMaintenance = skipMaintenance;
      }
   }
}
