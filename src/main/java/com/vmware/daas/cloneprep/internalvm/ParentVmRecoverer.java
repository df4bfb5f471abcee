/*
 * Runs as a periodic background job that scans every vCenter subsystem for parent VMs owned by
 * this ClonePrep instance and submits recovery tasks for the ones in a bad state. On each pass,
 * execute walks the subsystems. Every Nth pass it first submits a task to move the internal VMs
 * that findAllMovedInternalVms reports, then handleParentVmRecover inspects each parent-VM folder.
 * For each folder it may reconfigure HA per cluster and tag VMs with compute-policy capabilities,
 * then picks DELETE, POWERON, REFREEZE or RELOCATE per VM. startRecoveryOnParent turns each choice
 * into a plain or forced recovery task and submits it through the inherited submitRequest.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.BackgroundJob;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiSubsystemFactory;
import com.vmware.daas.cloneprep.vapisubsystem.VapiUtil;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.daas.cloneprep.workflowengine.ForceRecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.MoveInternalVmsTask;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ClusterConfigSpecEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ParentVmRecoverer extends BackgroundJob {
   private static final Logger logger = Logger.getLogger(ParentVmRecoverer.class);

   /**
    * Fixed per-request timeout returned by getRequestTimeout; it does not come from configuration.
    */
   private static final TimeSpan RECOVER_TASK_TIMEOUT_MIN = TimeSpan.fromMinutes(10);

   /**
    * When true, every recovery goes through ForceRecoverParentTemplateTask; the no-argument
    * constructor leaves it false.
    */
   private final boolean forced;

   /**
    * Read once at class load; moved-VM handling runs on passes where count is a multiple of this
    * value.
    */
   private static final int MOVE_INTERNAL_VMS_WAKEUP_INTERVAL = (Integer)ConfigManager.getProperty(NamedConfigKey.MOVE_INTERNAL_VMS_WAKEUP_INTERVAL);

   /**
    * Static pass counter shared by all instances of this class; execute resets it when the
    * moved-VM check runs and increments it once at the end of each pass.
    */
   private static int count = 0;

   public ParentVmRecoverer() {
      super();
      this.forced = false;
   }

   public ParentVmRecoverer(boolean forced) {
      super();
      this.forced = forced;
   }

   @Override
   protected void execute() throws Throwable {
      Collection<IVcSubsystem> vcSubsystems;

      try {
         // The returned instance is not kept; only the static getAllVcSubsystems result is used,
         // and a CPException ends the pass before any subsystem is touched.
         VcSubsystemFactory.getInstance();
         vcSubsystems = VcSubsystemFactory.getAllVcSubsystems();
      } catch (CPException e) {
         logger.error("ParentVmRecoverer failed to get all IVcSubsystem instances "
               + "from VcSubsystemFactory, no parent vm recovery is done.");
         return;
      }

      for (IVcSubsystem vcSubsystem : vcSubsystems) {
         String clonePrepUuid = ClonePrepContext.get().getClonePrepUuid();

         // Example with an interval of 3: count runs 0 (check, reset), 1, 2, 3 (check, reset), so
         // the check fires every third pass. Because count is reset to 0 inside the loop, once the
         // first subsystem triggers the check, every later subsystem in the same pass triggers it
         // too.
         if (count % MOVE_INTERNAL_VMS_WAKEUP_INTERVAL == 0) {
            handleMovedInternalVms(vcSubsystem, clonePrepUuid);
            count = 0;
         }

         handleParentVmRecover(vcSubsystem, clonePrepUuid);
      }

      // Incremented once per pass, not once per subsystem, so the interval counts passes.
      count++;
   }

   private void handleMovedInternalVms(IVcSubsystem vcSubsystem, String clonePrepUuid) throws CPException {
      Map<String, Map<String, Set<String>>> rpFolderVms = vcSubsystem.findAllMovedInternalVms(clonePrepUuid);

      // An empty map means no move task is submitted for this subsystem on this pass.
      if (!rpFolderVms.isEmpty()) {
         MoveInternalVmsTask(vcSubsystem, rpFolderVms);
      }
   }

   private void handleParentVmRecover(IVcSubsystem vcSubsystem, String clonePrepUuid) throws CPException {
      List<CPFolder> folders = vcSubsystem.getAllFoldersByName(Util.getParentVmFolderName());

      // When the DISABLE_HA_DRS feature is unsupported, a difference between origination host and
      // runtime host is treated as a migration further down.
      boolean isHaDrsDisabledOnParentVms
         = Feature.DISABLE_HA_DRS.isSupported(vcSubsystem.getFeatureSet());
      // Policy tagging needs both the COMPUTE_POLICY feature and enabled compute policies on this
      // subsystem.
      boolean isVapiEnabled = Feature.COMPUTE_POLICY.isSupported(vcSubsystem.getFeatureSet()) && ComputePolicy.isEnabled(vcSubsystem.getComputePolicies());
      IVapiSubsystem vapiSubsystem = null;

      for (CPFolder folder: folders) {
         List<CPVirtualMachine> parentVms =
                 vcSubsystem.getAllVirtualMachinesByFolder(folder.getMoid());
         Set<String> parentMoids = new HashSet<String>();

         if (isHaDrsDisabledOnParentVms) {
            // HA reconfiguration covers every VM in the folder, before the ownership filter below.
            disableHAOnParentVmsIfNeeded(parentVms, vcSubsystem);
         }

         if (isVapiEnabled) {
             VimClientConfig config = vcSubsystem.getVcConfig();
             // The vAPI subsystem is looked up again for each folder from this subsystem's VC
             // config.
             vapiSubsystem = VapiSubsystemFactory.getInstance().getVapiSubsystem(config);

             if (ComputePolicy.isDisableVmotionEnabled(vcSubsystem.getComputePolicies()) &&
                 parentVms != null && !parentVms.isEmpty()) {
                     // Tags go on all VMs in the folder, including ones whose client UUID belongs
                     // to another ClonePrep instance, because ownership is checked only
                     // afterwards.
                     attachPolicy(parentVms, vapiSubsystem,
                         "com.vmware.vcenter.compute.policies.capabilities.disable_drs_vmotion");
             }

             if (ComputePolicy.isScaleInEnabled(vcSubsystem.getComputePolicies()) &&
                 parentVms != null && !parentVms.isEmpty()) {
                     attachPolicy(parentVms, vapiSubsystem,
                         "com.vmware.vcenter.compute.policies.capabilities.cluster_scale_in_ignore_vm_capabilities");
             }
         }

         for (CPVirtualMachine parentVm: parentVms) {
            // Only handle parent vms owned by this ClonePrep instance.
            if (clonePrepUuid.equals(parentVm.getClientUuid())) {
                // Parents whose replica VM is in debug state ON are left untouched this pass.
                if (isDebugStateOn(parentVm, vcSubsystem)) {
                    continue;
                }

               // Delete parent vms whose snapshots are missing or which are on a failover host.
               if (isMissingSnapshots(parentVm) || isOnFailoverHost(parentVm, vcSubsystem)) {
                  startRecoveryOnParent(vcSubsystem, parentVm,
                     RecoverParentTemplateTask.RemediationAction.DELETE);
               } else {
                  // Only owned parents that passed the snapshot and failover checks reach the
                  // runtime-state checks below.
                  parentMoids.add(parentVm.getMoid());
               }
            }
         }

         // Runtime properties are fetched in one call for the collected moids, so a VM already
         // sent to DELETE above is never in this map.
         Map<String, CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperitesMap = vcSubsystem.getVmsRuntimeProperitesMap(parentMoids);
         // Start recovery on the remaining parent vms based on their runtime state.
         for (Map.Entry<String, CPVirtualMachine.VmRuntimeProperties> vmRuntimeProperites : vmRuntimeProperitesMap.entrySet()) {
            String vmMoid = vmRuntimeProperites.getKey();
            CPVirtualMachine candidateParentVm = vcSubsystem.getVirtualMachineByMoid(vmMoid);
            CPVirtualMachine.VmRuntimeProperties vmRuntimeProperties = vmRuntimeProperites.getValue();

            // Check if parent Vms migrated from original host in VMC
            boolean hasParentMigratedOnVMC = !isHaDrsDisabledOnParentVms
                  && !StringUtils.equals(candidateParentVm.getOriginationHost(), vmRuntimeProperties.getRuntimeHost());

            // If the origination host is unavailable or its lookup fails, the VM is deleted only
            // if it also migrated; otherwise it is skipped until a later pass.
            if (!isHostAvailableForRecovery(candidateParentVm, vcSubsystem)) {
               if (hasParentMigratedOnVMC) {
                  startRecoveryOnParent(vcSubsystem, candidateParentVm,
                     RecoverParentTemplateTask.RemediationAction.DELETE);
               }
               continue;
            }

            // Order matters: power state is checked before quiesce state and migration, so a
            // powered-off VM that also migrated gets POWERON, not RELOCATE.
            if (vmRuntimeProperties.isPoweredOff()) {
               // Power-off is confirmed with a second query to the subsystem before POWERON is
               // submitted.
               if (vcSubsystem.isVmPoweredOff(vmMoid)) {
                  startRecoveryOnParent(vcSubsystem, candidateParentVm,
                     RecoverParentTemplateTask.RemediationAction.POWERON);
               }
            } else if (vmRuntimeProperties.isUnQuiesced()) {
               startRecoveryOnParent(vcSubsystem, candidateParentVm,
                  RecoverParentTemplateTask.RemediationAction.REFREEZE);
            } else if (hasParentMigratedOnVMC) {
               // RELOCATE always takes the forced task type in startRecoveryOnParent.
               startRecoveryOnParent(vcSubsystem, candidateParentVm,
                  RecoverParentTemplateTask.RemediationAction.RELOCATE);
            }
         }
      }
   }

   /**
    * Makes sure every VM in parentVms carries the tag linked to the capability's policy. If a tag
    * already exists, only VMs missing from getVMsByTagIds are tagged. Otherwise the policy is
    * built, its tag id is taken, and all VMs are tagged.
    */
   private void attachPolicy(List<CPVirtualMachine> parentVms, IVapiSubsystem vapiSubsystem, String capabilityName) throws CPVapiException {
       String tagId = "";
       List<String> missingParentMoids = new ArrayList<String>();
       List<String> parentMoids = new ArrayList<String>();

       tagId = VapiUtil.getExistingTagForPolicy(vapiSubsystem, capabilityName);

       for (CPVirtualMachine parentVm: parentVms) {
           parentMoids.add(parentVm.getMoid());
       }

       if (tagId != null && !tagId.isEmpty()) {
           List<String> tagIds = new ArrayList<String>();
           tagIds.add(tagId);
           Set<String> parentVmsWithTags = vapiSubsystem.getVMsByTagIds(tagIds);

           for (String vmMoid: parentMoids) {
               if (!parentVmsWithTags.contains(vmMoid)) {
                   if (logger.isDebugEnabled()) {
                       logger.debug("ParentVm: " + vmMoid + " is missing tag");
                   }
                   missingParentMoids.add(vmMoid);
               }
           }
       } else {
          tagId = VapiUtil.buildPolicy(vapiSubsystem, capabilityName);
          if (logger.isDebugEnabled()) {
              logger.debug("Created new tagId " + tagId);
          }
          missingParentMoids.addAll(parentMoids);
       }

       // buildPolicy may yield a null or empty id; in that case the missing list is left unused
       // and nothing is attached.
       if (tagId != null && !tagId.isEmpty()) {
           for (String parentVmMoid: missingParentMoids) {
               VapiUtil.attachTag(tagId, parentVmMoid, vapiSubsystem);
           }

    	}
   }

    /**
     * Checks whether the parent VM's origination host is a failover host.
     * Such VMs should be deleted by Parent Vm Recoverer.
     */
   private boolean isOnFailoverHost(CPVirtualMachine parentVm, IVcSubsystem vcSubsystem) {
      // Any CPException, including the one thrown below for a null cluster, is caught and yields
      // false, so a lookup failure keeps the VM out of the DELETE path.
      try {
         String hostMoid = parentVm.getOriginationHost();
         CPComputeResource cluster = vcSubsystem.getClusterForHost(hostMoid);
         if (cluster == null) {
            throw new CPException("Failed to retrieve Cluster for host " + hostMoid);
         }

         if (cluster.isFailoverHost(hostMoid)) {
            if (logger.isDebugEnabled()) {
               logger.debug("Will delete parent vm: " + parentVm.getName() + " as its host: " + hostMoid + " is Failover host and not available for provisioning.");
            }
            return true;
         }

         return false;
      } catch (CPException ex) {
         // Log the exception
         logger.error("Error getting host for parent vm " + parentVm.getMoid() + ". Ignoring this vm.", ex);
         return false;
      }
   }

   /**
    * Returns true only when the origination host reports it is available for provisioning. A
    * CPVcSubsystemException or CPVcException during lookup is logged and gives false, so the VM is
    * skipped.
    */
   private boolean isHostAvailableForRecovery(CPVirtualMachine parentVm, IVcSubsystem vcSubsystem) {
      try {
         String hostMoid = parentVm.getOriginationHost();

         CPHost host = vcSubsystem.getHostByMoid(hostMoid);
         if (host.isAvailableForProvisioning()) {
            return true;
         }

         if (logger.isDebugEnabled()) {
            logger.debug("Will not recovery parent vm: " + parentVm.getName() + " as its host: " + host.getName() + " is not available for provisioning.");
         }
      } catch (CPVcSubsystemException | CPVcException ex) {
         // Log the exception
         logger.warn("Error getting host for parent vm " + parentVm.getMoid() + ". Ignoring this vm.", ex);
      }

      return false;
   }

   /**
    * Returns true only when the replica VM found by the parent's replica UUID has debug state ON.
    * Lookup failures are logged and give false, so the parent is still processed.
    */
   private boolean isDebugStateOn(CPVirtualMachine parentVm, IVcSubsystem vcSubsystem) throws CPVcSubsystemException, CPVcException {
      try {
          CPVirtualMachine replicaVm = vcSubsystem.getVirtualMachineByInstanceUUID(parentVm.getReplicaUuid());
          if (!VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(replicaVm.getDebugState())) {
              return false;
          }

          return true;
      } catch (CPVcSubsystemException | CPVcException e) {
          logger.error("Failed to find the replica VM of this parent VM by UUID: "
                  + parentVm.getReplicaUuid());
          return false;
      }
   }

   /**
    * Groups parent VM moids by the cluster that owns each VM's resource pool, then reconfigures
    * each cluster with a spec built for those VMs. Non-cluster compute resources are skipped.
    * Per-VM and per-cluster errors are logged at debug level and skipped, so one bad VM or cluster
    * does not stop the rest.
    */
   private void disableHAOnParentVmsIfNeeded(List<CPVirtualMachine> parentVms, IVcSubsystem vcSubsystem) {
      Map<String, Set<String>> clusterParentMap = new HashMap<String, Set<String>>();
      for (CPVirtualMachine parentVm: parentVms) {
         try {
            String rpMoid = parentVm.getResourcePool();
            CPComputeResource computeResource = vcSubsystem.getClusterForResourcePool(rpMoid);
            if (computeResource != null && computeResource.IsCluster()) {
               Set<String> parentVmsPerCluster = clusterParentMap.get(computeResource.getMoid());
               if (parentVmsPerCluster == null) {
                  parentVmsPerCluster = new HashSet<String>();
                  clusterParentMap.put(computeResource.getMoid(), parentVmsPerCluster);
               }

               // A VM whose instance UUID no longer resolves is left out, but its cluster keeps
               // its entry, possibly with an empty set, and is still evaluated below.
               if (vcSubsystem.getVmMoId(parentVm.getInstanceUuid()) != null) {
                  parentVmsPerCluster.add(parentVm.getMoid());
               } else {
                  if (logger.isDebugEnabled()) {
                     logger.debug("Parent vm: " + parentVm.getMoid() + " no longer exists, skipping it for recovery process.");
                  }
               }
            }
         } catch (CPVcSubsystemException | CPVcException ex) {
            if (logger.isDebugEnabled()) {
               logger.debug("Error getting resource pool for parent vm " + parentVm.getMoid() +  ". Ignoring this vm.", ex);
            }
         }
      }

      for (String clusterMoid : clusterParentMap.keySet()) {
         try {
            Set<String> parentVmsPerCluster = clusterParentMap.get(clusterMoid);
            ClusterConfigSpecEx spec = VcUtil.buildClusterConfigSpec(clusterMoid, vcSubsystem, parentVmsPerCluster, true);

            // The cluster is reconfigured only when the spec carries DAS config or VcUtil reports
            // that a change is required.
            if ((spec.getDasConfig() != null) || VcUtil.reconfigRequired(spec)) {
               vcSubsystem.reconfigureClusterTask(clusterMoid, spec);
            }
         } catch (CPVcSubsystemException | CPVcException ex) {
            if (logger.isDebugEnabled()) {
               logger.debug("Error getting cluster config info for cluster" + clusterMoid + ". Skipping this cluster.", ex);
            }
         }
     }
   }

   /**
    * Create and start the task to recover a customer parent VM.
    *
    * @param vcSubsystem   VC subsystem to use.
    * @param parentVm      VM that is affected.
    * @param operation     Indicate what to do on parent VM.
    */
   private void startRecoveryOnParent(IVcSubsystem vcSubsystem, CPVirtualMachine parentVm,
         RecoverParentTemplateTask.RemediationAction operation) throws CPException {
      Request request = RequestManager.getInstance().createNewInternalRequest("RecoverParentTemplateTask");
      RecoverParentTemplateTask task;

      // Each recovery is its own internal request; the forced task type is used when this job was
      // built with forced, or for any RELOCATE.
      if (forced || operation == RecoverParentTemplateTask.RemediationAction.RELOCATE) {
         task = new ForceRecoverParentTemplateTask(request, vcSubsystem, parentVm, operation);
      } else {
         task = new RecoverParentTemplateTask(request, vcSubsystem, parentVm, operation);
      }

      submitRequest(request, task, request.getRequestName() + " for " + parentVm.getMoid());
   }

   /**
    * Wraps the whole moved-VM map for one subsystem in a single MoveInternalVmsTask and submits it
    * as an internal request.
    */
   private void MoveInternalVmsTask(IVcSubsystem vcSubsystem, Map<String, Map<String, Set<String>>> rpFolderVms) throws CPException {
      Request request = RequestManager.getInstance().createNewInternalRequest("MoveInternalVmsTask");
      MoveInternalVmsTask task = new MoveInternalVmsTask(request, vcSubsystem, rpFolderVms);
      submitRequest(request, task, request.getRequestName() + " for moving Internal vms");
   }

   /**
    * A parent counts as healthy only with exactly one snapshot tree. A null list, an empty list or
    * two or more trees all return true, which leads to DELETE.
    */
   private boolean isMissingSnapshots(CPVirtualMachine parentVm) throws CPVcSubsystemException, CPVcException {
      List<SnapshotTree> ssTree = parentVm.getVmSnapshots();

      if (ssTree != null && ssTree.size() == 1) {
         return false;
      }

      return true;
   }


   @Override
   protected TimeSpan getInitialWakeupInterval() {
      // Both wakeup intervals are read from configuration on every call, not cached.
      return (TimeSpan)ConfigManager.getProperty(NamedConfigKey.PARENT_RECOVER_INITIAL_WAKEUP_INTERVAL);
   }


   @Override
   protected TimeSpan getWakeupInterval() {
      return (TimeSpan)ConfigManager.getProperty(NamedConfigKey.PARENT_RECOVER_WAKEUP_INTERVAL);
   }


   @Override
   protected TimeSpan getRequestTimeout() {
      return RECOVER_TASK_TIMEOUT_MIN;
   }
}
