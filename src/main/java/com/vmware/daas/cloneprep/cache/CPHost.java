/*
 * Caches one host's capacity, power and maintenance state, and vGPU cards, all held in a
 * BasicProperties instance that the populating code fills through its setters. Clone placement
 * reads these values and also updates them. isAvailableForProvisioning combines the failure,
 * power, connection, maintenance and version-compatibility checks into one answer.
 * reserveForCloning, reserveGPU and both commit methods change the cached figures while holding
 * the lock from store.cm.getSelectorLock(). A GPU slot goes through three steps: reserveGPU adds
 * the VM to a card's requested set, commitVGpuSlotsForPowerOn turns that request into a running
 * count, and commitVGpuSlotsForPowerOff frees the slot again and clears the card's profile once
 * the card is empty.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.util.VGpuUtil;
import com.vmware.daas.cloneprep.vcsubsystem.HostVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.HostSystemPowerState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class CPHost extends CachedObject {

   private static final Logger log = Logger.getLogger(CPHost.class);

   BasicProperties basic;

   CPHost(final ObjectStore store, final String moid) {
      super(store, moid);
      basic = new BasicProperties();
   }

   /**
    * These are lazy caches that are computed once and never reset. A later change to the product
    * versions, or to the VC version, is not picked up after the first call.
    */
   private HostVersion hostVersion = null;
   private Boolean hostCompatible = null;

   public String getProductVersion() {
      return basic.productVersion;
   }

   public Integer getNumOfCores() {
      return basic.numOfCores;
   }

   public Integer getNumOfVms() {
      return basic.numOfVms;
   }

   public Integer getTotalMemInMB() {
      return basic.totalMemInMB;
   }

   public Integer getTotalCpuInMHzPerCore() {
      return basic.totalCpuInMHzPerCore;
   }

   public Integer getOverallMemUsageInMB() {
      return basic.overallMemUsageInMB;
   }

   public Integer getOverallCpuUsageInMHz() {
      return basic.overallCpuUsageInMHz;
   }

   /**
    * Adds the clone's expected load to the cached usage right away, so later placement decisions
    * see it before any refresh. For example, usage of 1000 MHz plus a reservation of 500 gives
    * 1500. The call also counts one more concurrent provisioning operation.
    */
   void reserveForCloning(final Integer cpuReservationPerVm, final Integer memorySize) {
      store.cm.getSelectorLock().lock();
      try {
         basic.overallCpuUsageInMHz = basic.overallCpuUsageInMHz + cpuReservationPerVm;
         basic.overallMemUsageInMB = basic.overallMemUsageInMB + memorySize;
         basic.concProvOperations.incrementAndGet();
      } finally {
         store.cm.getSelectorLock().unlock();
      }
   }

   /**
    * Only decrements the counter raised by reserveForCloning. It needs no lock because the counter
    * is atomic, and it does not take back the CPU or memory that was added.
    */
   public void provisioningDone() {
      basic.concProvOperations.decrementAndGet();
   }

   public Set<String> getDatastores() {
      return basic.datastores;
   }

   public HostSystemConnectionState getConnectionState() {
      return basic.connectionState;
   }

   public HostSystemPowerState getPowerState() {
      return basic.powerState;
   }

   public Boolean isInMaintenanceMode() {
      return basic.inMaintenanceMode;
   }

   public boolean putInMaintenance() {
      // This is true only for ADMIN_REQUESTED_MAINTENANCE. isMaintenanceRequested below also
      // accepts READY_FOR_ADMIN_REQUESTED_MAINTENANCE.
      return basic.adminRequestedMaintenanceValue == HostStore.ADMIN_REQUESTED_MAINTENANCE;
   }

   public boolean isMaintenanceRequested() {
      return basic.adminRequestedMaintenanceValue == HostStore.ADMIN_REQUESTED_MAINTENANCE
            || basic.adminRequestedMaintenanceValue == HostStore.READY_FOR_ADMIN_REQUESTED_MAINTENANCE;
   }

   public Integer getAdminRequestedMaintenanceValue() {
      return basic.adminRequestedMaintenanceValue;
   }

   public static class BasicProperties {
      private String productVersion;
      private String productApiVersion;
      private Integer numOfCores;
      private Integer numOfVms;
      private Integer totalMemInMB;
      private Integer totalCpuInMHzPerCore;
      /**
       * These two fields are volatile so that readers outside the selector lock see the latest
       * totals written by reserveForCloning.
       */
      private volatile Integer overallMemUsageInMB;
      private volatile Integer overallCpuUsageInMHz;
      private HostSystemConnectionState connectionState;
      private HostSystemPowerState powerState;
      private Boolean inMaintenanceMode;
      private Integer adminRequestedMaintenanceValue;
      /**
       * Counts provisioning operations in flight. reserveForCloning increments it and
       * provisioningDone decrements it.
       */
      private AtomicInteger concProvOperations = new AtomicInteger();
      private boolean markAsFailed = false;
      private VgpuInfo[] graphicInfos;
      private String[] gpuProfiles;
      private boolean enteringMaintenanceOrStandbyMode;

      private Set<String> datastores;

      /**
       * Hosts default to PERFORMANCE unless the populating code sets another policy.
       */
      private GPU_ASSIGNMENT_POLICY gpuAssignmentPolicy = GPU_ASSIGNMENT_POLICY.PERFORMANCE;

      public void setProductVersion(final String productVersion) {
         this.productVersion = productVersion;
      }

      public void setNumOfCores(final Short numOfCores) {
         // A null argument throws NullPointerException when it is unboxed.
         this.numOfCores = numOfCores.intValue();
      }

      public void setNumOfVms(final Integer numOfVms) {
         this.numOfVms = numOfVms;
      }

      public void setTotalMemInMB(final Long totalMemInBytes) {
         // Converts bytes to MiB using integer division, which truncates. For example, 17179869184
         // bytes becomes 16384.
         this.totalMemInMB = (int) (totalMemInBytes / (1024 * 1024));
      }

      public void setTotalCpuInMHzPerCore(final Long totalCpuInHzPerCore) {
         // Converts Hz to MHz with truncation. For example, 2600000000 becomes 2600.
         this.totalCpuInMHzPerCore = (int) (totalCpuInHzPerCore / 1000000);
      }

      public void setOverallMemUsageInMB(final Integer overallMemUsageInMB) {
         this.overallMemUsageInMB = overallMemUsageInMB;
      }

      public void setOverallCpuUsageInMHz(final Integer overallCpuUsageInMHz) {
         this.overallCpuUsageInMHz = overallCpuUsageInMHz;
      }

      public void setDatastores(final Set<String> datastores) {
         this.datastores = datastores;
      }

      public void setConnectionState(final HostSystemConnectionState connectionState) {
         this.connectionState = connectionState;
      }

      public void setPowerState(final HostSystemPowerState powerState) {
         this.powerState = powerState;
      }

      public void setInMaintenanceMode(final Boolean inMaintenanceMode) {
         this.inMaintenanceMode = inMaintenanceMode;
      }

      public void setAdminRequestedMaintenanceValue(final Integer adminRequestedMaintenanceValue) {
         this.adminRequestedMaintenanceValue = adminRequestedMaintenanceValue;
      }

      public void setGraphicsInfo(final VgpuInfo[] graphicInfos) {
         this.graphicInfos = graphicInfos;
      }

      public void setVgpuProfiles(final String[] gpuProfiles) {
         this.gpuProfiles = gpuProfiles;
      }

      public void setProductApiVersion(final String productApiVersion) {
         this.productApiVersion = productApiVersion;
      }

      public void setGpuAssignmentPolicy(final GPU_ASSIGNMENT_POLICY gpuAssignmentPolicy) {
         this.gpuAssignmentPolicy = gpuAssignmentPolicy;
      }
   }

   @Override
   public String toString() {
      return "Host [moid=" + this.getMoid() + ", concurrency=" + basic.concProvOperations + ", cpuUsageMHz="
            + basic.overallCpuUsageInMHz + ", memUsageMHz=" + basic.overallMemUsageInMB + "]";
   }

   public HostVersion getHostVersion() {
      if (hostVersion == null) {
         hostVersion = new HostVersion(basic.productVersion, basic.productApiVersion);
      }
      return hostVersion;
   }

   private boolean isHostCompatible() {
      if (hostCompatible == null) {
         final VcVersion vcVersion = store.cm.getVcVersion();
         // The host is compatible only when it and the VC are both gen3 or both not gen3. For
         // example, a gen3 VC with a non-gen3 host gives false.
         if ((vcVersion.isGen3() && !getHostVersion().isGen3()) || (!vcVersion.isGen3() && getHostVersion().isGen3())) {
            hostCompatible = false;
         } else {
            hostCompatible = true;
         }
      }
      return hostCompatible;
   }

   public boolean isEnteringMaintenanceOrStandbyMode() {
      return basic.enteringMaintenanceOrStandbyMode;
   }

   public void setEnteringMaintenanceOrStandbyMode(final boolean enteringMaintenanceOrStandbyMode) {
      basic.enteringMaintenanceOrStandbyMode = enteringMaintenanceOrStandbyMode;
   }

   public boolean isAvailableForProvisioning() {
      // Every condition must hold. A host that is marked failed, not powered on and connected, in
      // maintenance or with maintenance requested, incompatible, or entering maintenance or
      // standby is never offered for provisioning.
      return !basic.markAsFailed && basic.powerState == HostSystemPowerState.POWERED_ON
            && basic.connectionState == HostSystemConnectionState.CONNECTED
            && !isInMaintenanceMode() && !isMaintenanceRequested() && isHostCompatible()
            && !isEnteringMaintenanceOrStandbyMode();
   }

   public boolean isPoweredOn() {
      return basic.powerState == HostSystemPowerState.POWERED_ON;
   }

   public boolean isStandBy() {
      return basic.powerState == HostSystemPowerState.STAND_BY;
   }

   public void markAsFailed() {
      basic.markAsFailed = true;
   }

   public boolean isMarkAsFailed() {
      return basic.markAsFailed;
   }

   public static enum GPU_ASSIGNMENT_POLICY {
      CONSOLIDATION("CONSOLIDATION"),
      PERFORMANCE("PERFORMANCE");

      String val;

      GPU_ASSIGNMENT_POLICY(final String val) {
         this.val = val;
      }
   }

   /**
    * Slot accounting for one GPU card. numOfRunningVms counts VMs running on the card, including
    * reservations committed through resComVms. resReqVms holds reservations that are not yet
    * powered on. runningVms is filled in by the populating code.
    */
   public static class VgpuInfo {

      String vendorName;
      String graphicType;
      long memorySizeInKB;
      String activeProfileId;
      Set<String> runningVms;
      int numOfRunningVms;
      boolean isGPUSupported = false;
      Set<String> resReqVms = new HashSet<>();
      Set<String> resComVms = new HashSet<>();
      public static final String GRAPHICS_TYPE_60 = "shared";
      public static final String GRAPHICS_TYPE_65 = "sharedDirect";

      public String getVendorName() {
         return vendorName;
      }

      public String getGraphicType() {
         return graphicType;
      }

      public long getMemorySizeInKB() {
         return memorySizeInKB;
      }

      public String getActiveProfileId() {
         return activeProfileId;
      }

      public Set<String> getRunningVms() {
         return runningVms;
      }

      public int getNumOfRunningVms() {
         return numOfRunningVms;
      }

      public int getNumOfRequestReservation() {
         return resReqVms.size();
      }

      public int getNumOfCommitedReservation() {
         return resComVms.size();
      }

      public int getConsumedNumOfSlots() {
         // A pending request takes a slot just as a running VM does. For example, 2 running VMs
         // plus 1 request means 3 consumed slots.
         return numOfRunningVms + getNumOfRequestReservation();
      }

      private boolean isAffinedGPU(final String requestedProfileId) {
         // The card counts as affined only when its profile matches case-insensitively and it
         // still has room. For example, with a maximum of 4 VMs per GPU and 3 consumed slots the
         // result is true, and with 4 consumed it is false.
         if ((activeProfileId != null) && activeProfileId.equalsIgnoreCase(requestedProfileId)) {
            if (VGpuUtil.getMaxVmsPerGpu(activeProfileId) > getConsumedNumOfSlots()) {
               return true;
            }
         }
         return false;
      }

      private boolean isEmptyGPU() {
         // A card is empty only if it supports GPU and no profile has been assigned to it yet.
         return isGPUSupported && activeProfileId == null;
      }

      private int getNumOfAvailableSlots(final String requestedProfileId) {
         int availableSlots = 0;
         // A card whose profile differs from the request, or that has no profile at all, reports 0
         // slots.
         if ((activeProfileId != null) && activeProfileId.equalsIgnoreCase(requestedProfileId)) {
            availableSlots = VGpuUtil.getMaxVmsPerGpu(activeProfileId) - getConsumedNumOfSlots();
         }
         return availableSlots;
      }

      @Override
      public String toString() {
         return "VgpuInfo [activeProfileId=" + activeProfileId + ", runningVms="
               + Arrays.toString(runningVms == null ? null : runningVms.toArray())
               + ", numOfRunningVms=" + numOfRunningVms + ", resReqVms=" + Arrays.toString(resReqVms.toArray())
               + ", resComVms=" + Arrays.toString(resComVms.toArray()) + ", isGPUSupported ="
               + isGPUSupported + "]";
      }
   }

   public boolean isVgpuCapable() {
      if (basic.graphicInfos == null) {
         return false;
      }
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         if (gInfo.isGPUSupported) {
            return true;
         }
      }
      return false;
   }

   public VgpuInfo[] getVgpuInfos() {
      return basic.graphicInfos;
   }

   public GPU_ASSIGNMENT_POLICY getGpuAssignmentPolicy() {
      return basic.gpuAssignmentPolicy;
   }

   public int getNumOfEmptyGPUs() {
      int numOfEmptyGpus = 0;
      // Walks basic.graphicInfos without a null check, so callers need the array to be set.
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         if (gInfo.isEmptyGPU()) {
            numOfEmptyGpus++;
         }
      }
      return numOfEmptyGpus;
   }

   /**
    * This is the CONSOLIDATION choice. Cards are scanned in array order, and the first card that
    * is either affined with room or empty wins, so an earlier empty card is chosen ahead of a
    * later affined one. An empty card is given the requested profile at once, so later requests
    * see it as affined.
    */
   private VgpuInfo getFirstAffinedOrEmptyGPU(final String requestedProfileId) {
      // Ideally, isGPUSupported will be true for both
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         if (gInfo.isAffinedGPU(requestedProfileId)) {
            return gInfo;
         }
         if (gInfo.isEmptyGPU()) {
            gInfo.activeProfileId = requestedProfileId;
            return gInfo;
         }
      }
      return null;
   }

   /**
    * This is the first step of PERFORMANCE. It prefers a fresh card to spread VMs out, and it
    * affines the chosen card before any slot is recorded.
    */
   private VgpuInfo getAndAffineFirstEmptyGPU(final String requestedProfileId) {
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         if (gInfo.isEmptyGPU()) {
            gInfo.activeProfileId = requestedProfileId;
            return gInfo;
         }
      }
      return null;
   }

   private VgpuInfo getFirstGPUWithMaxSlots(final String requestedProfileId) {
      // Because maxSlots starts at -1, even a card with 0 available slots beats it. So this
      // returns null only for an empty array, and on ties it keeps the earlier card. For example,
      // slots of [0, 2, 2] select the second card.
      int maxSlots = -1;
      VgpuInfo selectedGPU = null;
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         final int availableSlots = gInfo.getNumOfAvailableSlots(requestedProfileId);
         if (availableSlots > maxSlots) {
            maxSlots = availableSlots;
            selectedGPU = gInfo;
         }
      }
      return selectedGPU;
   }

   /**
    * It is possible that the host has reserved slots but not effective yet.
    * So we consider these occupied.
    * Trying to be conservative by counting them as used, so we would lean towards profiles
    * without VGPU.
    * @param requestProfileId VGPU profile of the VM clone.
    * @return Density as a ratio between the used GPU slots for this profile and the total
    * empty slots, maximum value is 1 (case where all slots are occupied).
    */
   public double getDensityForProfile(final String requestProfileId) {
      if (StringUtils.isEmpty(requestProfileId)) {
         return 1;
      }
      // Empty supported cards count toward the total at the requested profile's maximum, and cards
      // with other profiles are ignored. For example, one empty card and one card of this profile
      // with 3 of 4 slots consumed gives 3 / 8 = 0.375. With no matching or empty card the result
      // is 1.
      double totalConsumedSlots = 0;
      double totalSlots = 0;
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         if (gInfo.isGPUSupported) {
            if (gInfo.isEmptyGPU()) {
               totalSlots += VGpuUtil.getMaxVmsPerGpu(requestProfileId);
            } else if (requestProfileId.equalsIgnoreCase(gInfo.activeProfileId)) {
               totalConsumedSlots += gInfo.getConsumedNumOfSlots();
               totalSlots += VGpuUtil.getMaxVmsPerGpu(gInfo.activeProfileId);
            }
         }
      }
      return totalSlots == 0 ? 1 : totalConsumedSlots / totalSlots;
   }

   /**
    * Returns if there is an affined GPU with free slots for the profile before any empty GPU.
    * This is good for the consolidation and is done before empty GPU selection.
    * While reserving GPU on the host, an empty VGPU is affined immediately.
    *
    * @param requestProfileId VGPU profile of the VM clone
    * @return true if found affined GPU, false otherwise
    */
   public boolean hasAffinedGPUBeforeEmpty(final String requestProfileId) {
      for (final VgpuInfo gInfo : basic.graphicInfos) {
         // The scan follows the same order as getFirstAffinedOrEmptyGPU, so the result says which
         // kind of card a CONSOLIDATION reservation would pick.
         if (gInfo.isAffinedGPU(requestProfileId)) {
            if (log.isTraceEnabled()) {
               log.trace("Found Affined GPU card on host: " + getName() + " for profile " + requestProfileId);
            }
            return true;
         } else if (gInfo.isEmptyGPU()) {
            return false;
         }
      }
      if (log.isTraceEnabled()) {
         log.trace("Found no suitable Affined GPU on host:" + getName() + " for profile " + requestProfileId);
      }
      return false;
   }

   private enum OP {
      RESERVE, COMMIT,
   }

   void reserveGPU(final String reservedProfileId, final String vmId) {
      store.cm.getSelectorLock().lock();
      try {
         doGPUAccounting(reservedProfileId, vmId, OP.RESERVE);
      } finally {
         store.cm.getSelectorLock().unlock();
      }
      // Logging happens after the lock is released, so trace output does not lengthen the time the
      // lock is held.
      logHostGPUState("SELECTEDHOST:");
   }

   /**
    * Both callers already hold the selector lock. Choosing a card can affine an empty card as a
    * side effect. RESERVE stores the VM id in a set, so reserving the same id twice has no further
    * effect. COMMIT only raises the running count and does not record which VM it was.
    */
   private void doGPUAccounting(final String requestedProfileId, final String vmMoid, final OP operation) {
      VgpuInfo selectedGPU = null;
      switch (basic.gpuAssignmentPolicy) {
      case CONSOLIDATION:
         selectedGPU = getFirstAffinedOrEmptyGPU(requestedProfileId);
         break;
      case PERFORMANCE:
         selectedGPU = getAndAffineFirstEmptyGPU(requestedProfileId);
         if (selectedGPU == null) {
            selectedGPU = getFirstGPUWithMaxSlots(requestedProfileId);
         }
         break;

      default:
         break;
      }
      // When no card is found, nothing is recorded. The caller gets no signal, and the clone goes
      // ahead without a GPU reservation.
      if (selectedGPU == null) {
         if (log.isTraceEnabled()) {
            log.trace("No empty slots to reserve for profile " + requestedProfileId + " on host " + getMoid()
                  + ". Skipping the reservation.");
         }
         return;
      }
      switch (operation) {
      case RESERVE:
         selectedGPU.resReqVms.add(vmMoid);
         break;
      case COMMIT:
         selectedGPU.numOfRunningVms++;
         break;
      default:
         break;
      }
   }

   /**
    * Works in three steps under the lock. If the moid is already in a card's runningVms, nothing
    * is done. Otherwise a matching pending request is settled. If there is no request and the task
    * succeeded, a slot is allocated fresh. A failed task that had no request changes nothing.
    */
   public void commitVGpuSlotsForPowerOn(final String vmMoid, final String cloneName, final String profileId, final boolean isTaskSuccess) {
      boolean resvCommitted = false;
      store.cm.getSelectorLock().lock();
      try {
         // Check if the VM is previously there in running VMs, that should be a noop
         for (final VgpuInfo gpuInfo : basic.graphicInfos) {
            if (gpuInfo.runningVms != null && gpuInfo.runningVms.contains(vmMoid)) {
               resvCommitted = true;
               break;
            }
         }
         if (!resvCommitted) {
            // Reservations are looked up by the clone name when one is given, otherwise by moid.
            String vmId = vmMoid;
            if (cloneName != null) {
               vmId = cloneName;
            }
            for (final VgpuInfo gpuInfo : basic.graphicInfos) {
               // Check if the VM is previously there in res requested VMs, that should be a commit operation.
               if (gpuInfo.resReqVms != null && gpuInfo.resReqVms.contains(vmId)) {
                  // A failed task drops the request without counting it, which frees the slot it
                  // held.
                  if (isTaskSuccess) {
                     // convert the request to commit
                     gpuInfo.numOfRunningVms++;
                     gpuInfo.resComVms.add(vmId);
                  }
                  gpuInfo.resReqVms.remove(vmId);
                  resvCommitted = true;
                  break;
               }
            }
         }
         if (!resvCommitted) {
            if (isTaskSuccess) {
               doGPUAccounting(profileId, vmMoid, OP.COMMIT);
            }
         }
         logHostGPUState("PowerOn COMMITHOST:");
      } finally {
         store.cm.getSelectorLock().unlock();
      }
   }

   // Releases the VM's GPU slot and unaffines the GPU once it is empty
   public void commitVGpuSlotsForPowerOff(final String vmMoid, final String profileId) {
      store.cm.getSelectorLock().lock();
      try {
         for (final VgpuInfo gpuInfo : basic.graphicInfos) {
            // When the VM is found in runningVms it stays in that set, and only the count is
            // decremented. The removal from resComVms runs only when runningVms did not match,
            // because of the short-circuit.
            if (((gpuInfo.runningVms != null) && gpuInfo.runningVms.contains(vmMoid))
                  || ((gpuInfo.resComVms != null) && gpuInfo.resComVms.remove(vmMoid))) {
               gpuInfo.numOfRunningVms--;
               // The profile is cleared only if no requests are still pending, so a card that
               // still has a reservation stays affined to its profile.
               if ((gpuInfo.numOfRunningVms == 0) && gpuInfo.resReqVms.isEmpty()) {
                  // An empty GPU now
                  gpuInfo.activeProfileId = null;
               }
               // Only the first matching card is decremented, so each power-off releases at most
               // one slot.
               break;
            }
         }
         logHostGPUState("PowerOff COMMITHOST:");
      } finally {
         store.cm.getSelectorLock().unlock();
      }
   }

   public void logHostGPUState(final String message) {
      // Nothing is built or logged unless trace is enabled and the card array exists. The index
      // shown is the card's position in the array.
      if (getVgpuInfos() != null && log.isTraceEnabled()) {
         int i = 0;
         for (final VgpuInfo gInfo : getVgpuInfos()) {
            log.trace(message + " : " + getName() + " Index:[" + i + "] " + gInfo.toString());
            i++;
         }

      }
   }

   public boolean isVGpuProfileSupported(final String profileId) {
      // The profile must be non-empty and known to VGpuUtil before the host's list is checked. A
      // host with no profile list, or an empty one, supports nothing.
      if (StringUtils.isEmpty(profileId) || !VGpuUtil.isKnownProfile(profileId)) {
         log.error("VGPU_PROFILE is null or unknown.");
         return false;
      }
      if ((basic.gpuProfiles != null) && (basic.gpuProfiles.length != 0)) {
         for (final String p : basic.gpuProfiles) {
            if (StringUtils.equalsIgnoreCase(profileId, p)) {
               return true;
            }
         }
         return false;
      }
      return false;
   }

   public int getConcProvOperations() {
      return basic.concProvOperations.get();
   }

   public String getGraphicsTypeString() {
      // The graphics type string is chosen by the host version alone: GRAPHICS_TYPE_65 when the
      // host is compatible with 6.5.0, and GRAPHICS_TYPE_60 otherwise.
      return getHostVersion().isCompatibleWith_6_5_0() ? VgpuInfo.GRAPHICS_TYPE_65 : VgpuInfo.GRAPHICS_TYPE_60;
   }
}
