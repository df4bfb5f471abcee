package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.service.CloneSpec;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ProvisioningScheme;
import com.vmware.daas.cloneprep.service.SingleCloneSpec;
import com.vmware.daas.cloneprep.service.SmartSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.List;
import java.util.Map;

/**
 * The ProvisioningSelector class contains logic to determine
 * whether to use Instant clone or Linked clone for provisioning.
 */

public class ProvisioningSelector {
   private static final Logger logger = Logger.getLogger(ProvisioningSelector.class);
   /**
    * Highest average number of clones per host at which SMART mode still picks LC. For example, 36
    * clones on 3 hosts is 12, which still picks LC.
    */
   private static final int MAX_VM_DENSITY_LC = 12;
   /**
    * Share of hosts that must match the VC generation for IC. With 4 hosts, at least 3 must match.
    */
   private static final double MIN_COMPATIBLE_HOSTS_PERCENT = 0.75;

   /**
    * Returns true if the batch is to be provisioned as LC.
    *
    * @param vcSubsystem the vc subsystem that wraps accesses to the vc
    * @param cloneSpec the specification and credentials to connect to the vc
    * @param singleCloneSpecs a list of the clones to provision
    * @param masterVmSpec the source template
    */
   public static boolean isLC(IVcSubsystem vcSubsystem, CloneSpec cloneSpec,
                              SingleCloneSpec[] singleCloneSpecs, SourceTemplateSpec masterVmSpec)
                                    throws CPException {

      // Sysprep is rejected for every scheme, even before the null smartSpec check.
      if (isSysprep(masterVmSpec)) {
         throw new CPException("Sysprep is not supported in this version of Horizon.");
      }

      SmartSpec smartSpec = cloneSpec.smartSpec;

      // Not a modeA/B related call
      if (smartSpec == null) {
         return false;
      }

      // singleCloneSpecs must not be empty, or this throws ArrayIndexOutOfBoundsException. The
      // first clone stands for the whole batch in every check and in the log.
      String vmName = singleCloneSpecs[0].cloneName;
      int batchSize = singleCloneSpecs.length;

      ProvisioningScheme ps = smartSpec.provisioningScheme;
      if (ps == null) {
         // Not a modeA/B related call
         return false;
      }

      // Runs before a scheme is chosen, so an unsupported combination throws CPException instead
      // of quietly switching modes.
      validateCompatibility(ps, vcSubsystem, cloneSpec, singleCloneSpecs[0], masterVmSpec);

      boolean isLC;
      switch (ps) {
         case INSTANT:
            // Instant mode is not allowed when the parent vms are Disabled;
            // on the fly select Linkedmode(ModeB) for that batch
            if (isParentVmDisabled(vcSubsystem, cloneSpec)) {
               isLC = true;
               logger.debug("ModeA is not supported when parent vms are disabled. Switch to ModeB.");
            } else {
               isLC = false;
            }
            break;
         case SMART:
            // Force-evaluate provisioning scheme
            isLC = determineIsLC(vcSubsystem, cloneSpec, singleCloneSpecs[0], masterVmSpec);
            break;
         case LINKED:
            // Provisioning scheme is linked clone
            isLC = true;
            break;
         // Any other scheme value falls back to IC.
         default:
            isLC = false;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("Provisioning scheme: {}, selected: {} for VM = {}{}", ps.toString(),
                      (isLC ? "Linked" : "Instant"), vmName,
                      (batchSize == 1 ? "." : " and " + (batchSize - 1) + " others."));
      }

      return isLC;
   }

   private static void validateCompatibility(ProvisioningScheme ps,
                                             IVcSubsystem vcSubsystem, CloneSpec cloneSpec,
                                             SingleCloneSpec singleCloneSpec,
                                             SourceTemplateSpec masterVmSpec)
                                                   throws CPException {
      switch (ps) {
         case INSTANT:
            // Provisioning scheme = Instant clone + Sysprep is not supported
            if (isSysprep(masterVmSpec)) {
               throw new CPException("Sysprep is not supported for ModeA.");
            }
            break;
         case SMART:
            // Provisioning scheme = SmartMode + parent vm disabled + vTPM
            // is not supported
            if (isParentVmDisabled(vcSubsystem, cloneSpec) &&
                isVtpmEnabled(vcSubsystem, singleCloneSpec)) {
               throw new CPException("vTPM is not supported when parent vms are disabled.");
            }
            break;
         case LINKED:
            // Provisioning scheme is linked clone (ModeB) + vTPM is not supported.
            if (isVtpmEnabled(vcSubsystem, singleCloneSpec)) {
               throw new CPException("vTPM is not supported for ModeB.");
            }
            break;
         default:
            break;
      }
   }

   private static boolean isSysprep(SourceTemplateSpec masterVmSpec) {
      return "sysprep".equalsIgnoreCase(masterVmSpec.customizationType);
   }

   private static boolean isParentVmDisabled(IVcSubsystem vcSubsystem, CloneSpec cloneSpec) {
      // A null parentsDisabled flag counts as not disabled. A missing cluster leaves the parents
      // counted as disabled.
      if (Boolean.TRUE.equals(cloneSpec.vcConnSpec.parentsDisabled)) {
         CPComputeResource cluster = vcSubsystem.getClusterForResourcePool(
               cloneSpec.computeSpec.resourcePoolMoId);
         /*
          * Return false only if the cluster is non-null and skipMaintenance is true.
          */
         if (cluster != null && Boolean.TRUE.equals(cluster.isSkipMaintenance())) {
            return false;
         }
         return true;
      }
      return false;
   }

   private static boolean isVtpmEnabled(IVcSubsystem vcSubsystem,
                                        SingleCloneSpec singleCloneSpec) {
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return false;
      }

      VcVersion vcVersion = vcSubsystem.getVcVersion();
      // vTPM counts only on a 6.6.0-compatible VC. Boolean.valueOf is true only for "true" in any
      // case, and a missing key gives false.
      boolean isVtpmEnabled = vcVersion.isCompatibleWith_6_6_0()
            && Boolean.valueOf(advConfigMap.get("cloneprep.vtpm.enabled"));

      return isVtpmEnabled;
   }

   private static boolean determineIsLC(IVcSubsystem vcSubsystem,
                                        CloneSpec cloneSpec,
                                        SingleCloneSpec singleCloneSpec,
                                        SourceTemplateSpec masterVmSpec) {
      // parent vms are disabled
      if (isParentVmDisabled(vcSubsystem, cloneSpec) ||
          // host does not support mode A
          !Feature.MODE_A.isSupported(vcSubsystem.getFeatureSet()) ||
          // linkedclone for VGPU
          isVGPU(singleCloneSpec) ||
          // IC only supports customization type != sysprep
          isSysprep(masterVmSpec)) {
         return true;
      }

      if (!isLCSupported(vcSubsystem, singleCloneSpec)) {
         logger.debug("LC unsupported since vTPM/Hotplug features enabled for VM = {}.",
                      singleCloneSpec.cloneName);
         // IC is kept even when hosts are incompatible, because LC cannot carry vTPM or hotplug.
         return false;
      }

      // Instant clone is not supported for incompatible VC<->host version combinations.
      if (isICOnHostIncompatible(cloneSpec, vcSubsystem)) {
         logger.debug("IC unsupported since hosts and VC versions incompatible for VM = {}.",
                      singleCloneSpec.cloneName);
         return true;
      }

      // use LC only if no of VM's is <= 12*(number of hosts)
      if (isLCSupportedForVmDensity(vcSubsystem, cloneSpec)) {
         logger.debug("LC supported based on VM Density for VM = {}.", singleCloneSpec.cloneName);
         return true;
      }

      return false;
   }

   private static Map<String, String> getAdvConfigMap(SingleCloneSpec singleCloneSpec) {
      // there may not be AdvConfig specified for ModeA bundled provisioning calls
      return singleCloneSpec.advConfig == null ? null :
              singleCloneSpec.advConfig.configMap;
   }

   private static boolean isVGPU(SingleCloneSpec singleCloneSpec) {
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return false;
      }

      return Boolean.valueOf(advConfigMap.get("cloneprep.vgpu.enabled"));
   }

   private static boolean isLCSupported(IVcSubsystem vcSubsystem, SingleCloneSpec singleCloneSpec) {
      Map<String, String> advConfigMap = getAdvConfigMap(singleCloneSpec);
      if (advConfigMap == null) {
         return true;
      }

      VcVersion vcVersion = vcSubsystem.getVcVersion();
      boolean isVtpmEnabled = vcVersion.isCompatibleWith_6_6_0()
            && Boolean.valueOf(advConfigMap.get("cloneprep.vtpm.enabled"));
      boolean isHotplugFlipped = Util.isHotplugFlipped(advConfigMap);

      // linked clone doesn't support vTPM and hotplug features
      return !isVtpmEnabled && !isHotplugFlipped;
   }

   /**
    * This function checks whether source vc version is compatible with
    * destination host versions. For a Gen3 VC at least 75% of the hosts
    * must be Gen3; for a non-Gen3 VC at least 75% of the hosts must be non-Gen3.
    *
    * @return true if too many hosts are incompatible with VC.
    */
   public static boolean isICOnHostIncompatible(
         CloneSpec cloneSpec,
         IVcSubsystem vcSubsystem) {

      String rpMoid = cloneSpec.computeSpec.resourcePoolMoId;
      try {
         List<CPHost> hostsInResourcePool = vcSubsystem.getAllHostsInResourcePool(rpMoid);
         VcVersion vcVersion = vcSubsystem.getVcVersion();
         int compatibleHostsCount = 0;
         for (CPHost host : hostsInResourcePool) {
            if (vcVersion.isGen3()) {
               if (host.getHostVersion().isGen3()) {
                  compatibleHostsCount++;
               }
            } else {
               if (!host.getHostVersion().isGen3()) {
                  compatibleHostsCount++;
               }
            }
         }
         // With 5 hosts the threshold is 3.75, so 4 matching hosts are needed. An empty pool gives
         // 0 < 0, which counts as compatible.
         if (compatibleHostsCount < hostsInResourcePool.size() * MIN_COMPATIBLE_HOSTS_PERCENT) {
            return true;
         }
      } catch (CPVcSubsystemException | CPVcException e) {
         logger.error("Could not retrieve hosts in resource pool = " + rpMoid);
         // A failed host lookup reports the hosts as compatible, so IC is not ruled out.
         return false;
      }

      return false;
   }

   /*
    * Count of VM's on all hosts cannot be greater than 12 * count of hosts
    */
   private static boolean isLCSupportedForVmDensity(IVcSubsystem vcSubsystem,
                                                    CloneSpec cloneSpec) {

      // smartSpec is non-null here, because isLC returns early when it is null.
      int poolSize = cloneSpec.smartSpec.poolSize;
      String rpMoid = cloneSpec.computeSpec.resourcePoolMoId;

      try {
         List<CPHost> hosts = vcSubsystem.getAllHostsInResourcePool(rpMoid);
         if (hosts == null || hosts.size() == 0) {
            logger.debug("Number of Hosts is 0 in resource pool {}", rpMoid);
            return false;
         }
         // The division is done in double. For example, 25 clones on 2 hosts is 12.5, which
         // exceeds 12, so LC is not chosen.
         return ((double) poolSize / hosts.size()) <= MAX_VM_DENSITY_LC;
      } catch (CPVcSubsystemException | CPVcException e) {
         logger.debug("Failed to retrieve the hosts in resource pool {}.", rpMoid);
         // A failed lookup counts as exceeding the density limit, so the caller falls through to
         // IC.
         return false;
      }
   }
}
