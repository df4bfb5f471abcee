/*
 * Builds one fork-clone request for vCenter and tracks how it ends. execute checks its
 * ExecuteParam and assembles the clone's extra-config entries. Unless resyncing, it reserves the
 * clone UUID and adds the encoded machine password, its checksum and the VM path; it then prepares
 * network devices and passes everything to IVcSubsystem.createForkClone with the callback made in
 * the constructor. When vCenter finishes, CreateForkCloneCallback frees the host's provisioning,
 * caches or unreserves the UUID, rolls back networks on error and reacts to host or power faults.
 * selectedHost, selectedParentVm and instruction are set by execute and read by the callback, so
 * execute must run first.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.daas.cloneprep.internalvm.SpecificParentVmRecoverer;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.GUEST_CUSTOMIZATION_STATE;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.VMForkChildType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil.NetworkConfigInstruction;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.HostCommunication;
import com.vmware.vim25hic.InvalidHostState;
import com.vmware.vim25hic.InvalidPowerState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * CreateForkCloneAction encapsulates a single fork-clone creation in VC and
 * records the MoId of the created clone once the VC operation completes.
 */
public class CreateForkCloneAction extends VcAction {
   private static final Logger logger = Logger
         .getLogger(CreateForkCloneAction.class);
   protected String mResultCloneMoId; // VM MoId of the created fork-clone;
   /**
    * May be null only when resync is true; the constructor enforces this, and every UUID
    * reservation, cache and unreserve step is skipped in resync mode.
    */
   protected final String cloneUuid;
   protected final String vmName;
   protected final String vmGuestName;
   /**
    * Not final because getFolderMoId may fill it in lazily during a resync.
    */
   protected String folderMoId;
   protected final String rpMoid;
   /**
    * Set during execute (constructExtraConfigs) and read later by the callback to free
    * provisioning or mark the host failed.
    */
   protected VMForkChildType childType;
   protected CPHost selectedHost;
   protected CPVirtualMachine selectedParentVm;
   protected final boolean resync;
   /**
    * Network setup from execute, kept so the callback can roll back reserved networks if vCenter
    * reports an error; stays null when handleNetwork returns nothing.
    */
   protected NetworkConfigInstruction instruction = null;

   /**
    * Constructor.
    *
    * @param parentTask
    *           Task that schedules this action
    * @param vcSubsystem
    * @param cloneUuid
    *           Uuid of the clone, may be null in case of resync
    * @param vmName
    * @param vmGuestName
    *           serves as the hostname
    * @param folderMoId
    * @param childType
    * @param resync
    * @param rpMoid
    */
   public CreateForkCloneAction(Task parentTask, IVcSubsystem vcSubsystem,
         String cloneUuid, String vmName, String vmGuestName,
         String folderMoId, VMForkChildType childType, boolean resync,
         String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      // The callback is an inner instance, so it reads this action's fields (selectedHost,
      // instruction, cloneUuid) when vCenter completes.
      vcCallback = new CreateForkCloneCallback(this);

      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      // A clone UUID is mandatory except for resync, where no UUID is reserved or written into the
      // extra config.
      if (!resync) {
         Assert.notNull(cloneUuid, "CloneUUID is null");
      }
      Assert.notNullOrEmpty(vmName, "Null param: vmName");
      Assert.notNullOrEmpty(vmGuestName, "Vm Guest name is null.");
      Assert.notNull(childType, "Fork ChildType is null.");

      this.cloneUuid = cloneUuid;
      this.vmName = vmName;
      this.vmGuestName = vmGuestName;
      this.folderMoId = folderMoId;
      this.rpMoid = rpMoid;
      this.childType = childType;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateForkCloneAction for Task "
               + parentTask);
      }
      this.resync = resync;
      mSharesNum = 100;
   }

   /**
    * Get the MoId of the created clone.
    *
    * @return MoId of the created clone
    */
   public String getResultCloneMoId() {
      // Throws until handleVcResult has seen a successful task, so callers must wait for
      // completion before reading the MoId.
      Assert.that(StringUtils.isNotEmpty(mResultCloneMoId),
            "Accessed clone moid before completion");
      return mResultCloneMoId;
   }

   protected String getFolderMoId() throws CPException {

      // Outside resync a null folder fails the assertion; in resync it is looked up once from the
      // resource pool and cached in the field for later calls.
      if (folderMoId == null) {
         if (!resync) {
            Assert.notNullOrEmpty(folderMoId, "Folder moid is null.");
         } else {
            folderMoId = Util.getResyncFolderMoId(mVcSubsystem, rpMoid);
         }
      }
      return folderMoId;
   }

   protected void callVcSubsystem(IVcSubsystem vc, ExecuteParam param,
         List<OptionValue> extraConfigs, VirtualDeviceConfigSpec device)
         throws CPException {
      Assert.notNull(vc, "VcSubsystem is missing");
      Assert.notNull(param, "ExcecuteParam is missing");
      // The call only submits the request; its outcome arrives later through vcCallback, which is
      // where selectedHost and instruction are used.
      vc.createForkClone(vmName, param.getParentVmMoId(), getFolderMoId(),
            param.getDatastoreMoId(), rpMoid, extraConfigs, childType,
            vcCallback, device);
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      // Only ExecuteParam carries the parent VM, datastore, host and password this action needs,
      // so any other ActionInParam is rejected.
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.notNull(param.getReplicaVm(), "Replica Vm is null");
      CPVirtualMachine replica = param.getReplicaVm();

      List<OptionValue> extraConfigs = constructExtraConfigs(param);

      // The instruction is kept in a field, not a local, because the callback needs it to roll
      // back reserved networks on failure.
      instruction = handleNetwork(replica, null, null, null);

      callVcSubsystem(mVcSubsystem, param, extraConfigs,
            (instruction == null ? null : instruction.vdc));
   }

   protected List<OptionValue> constructExtraConfigs(ExecuteParam param)
         throws CPException {
      Assert.that(StringUtils.isNotEmpty(param.getParentVmMoId()),
            "Parent VM moId for the clone is null.");
      // Checked here so a canceled action never reserves a UUID or submits a clone.
      Assert.that(getResult() != CompletionResult.Canceled,
            "Executing a canceled action.");

      selectedHost = param.getSelectedHost();
      // The parent VM is resolved now because the callback may need to power it on again after an
      // InvalidPowerState fault.
      selectedParentVm = mVcSubsystem
            .getVirtualMachineByMoid(param.getParentVmMoId());
      if (logger.isDebugEnabled()) {
         logger.debug("Executing action " + this);
      }

      String clonePrepUuid = ClonePrepContext.get().getClonePrepUuid();
      Assert.notNull(clonePrepUuid, "clonePrep's UUID is null");

      Map<ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();

      // Every UUID-, password- and path-related key is written only for fresh clones; a resync
      // keeps just the common keys below.
      if (!resync) {
         // reserveVmUuid returning false means the UUID is already in use; the reservation taken
         // here is released by the callback only when the task ends in Error.
         if (!mVcSubsystem.reserveVmUuid(cloneUuid)) {
            throw new CPException("Cloneprep Uuid " + cloneUuid
                  + " already used. Cannot clone vm " + vmName);
         }
         xconfig.put(ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
         String machinePassword = param.getMachinePasswd();
         Assert.notNullOrEmpty(machinePassword,
               "Machine Password must be supplied for non surrogate clone.");
         String obfuscatedPassword = null;
         String passwordChecksum = null;

         // The guest name and clone UUID seed the password encoding, so both must match whatever
         // the guest uses to reverse it.
         final String seed1 = vmGuestName;
         final String seed2 = cloneUuid;
         if (machinePassword != null) {
            char[] plainTextPw = machinePassword.toCharArray();
            obfuscatedPassword = Util.obfuscateMachinePassword(plainTextPw,
                  seed1, seed2);
            passwordChecksum = Util.generateChecksum(machinePassword);
         }
         xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW, obfuscatedPassword);
         xconfig.put(ExtraConfigKey.GUESTINFO_MACHINE_PW_CHKSUM,
               passwordChecksum);
         CPFolder folder = mVcSubsystem.getFolderByMoid(getFolderMoId());
         // For example, a folder path "/DC/vm/pool" and vmName "vm-1" give "/DC/vm/pool/vm-1".
         xconfig.put(ExtraConfigKey.GUESTINFO_VM_PATH,
               folder.getPath() + "/" + vmName);
      }

      xconfig.put(ExtraConfigKey.WRITABLE_DISK_NO_DELETE, "true");
      xconfig.put(ExtraConfigKey.GUESTINFO_SHUTDOWN_CLEANUP, "1");
      xconfig.put(ExtraConfigKey.GUESTINFO_ACTIVATE_KMS, "1");
      xconfig.put(ExtraConfigKey.GUESTINFO_HOSTNAME, vmGuestName);
      xconfig.put(ExtraConfigKey.CP_REPLICA_UUID, param.getReplicaVmUuId());
      // A new clone always starts in the pending customization state.
      xconfig.put(ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
            GUEST_CUSTOMIZATION_STATE.pending.name());
      xconfig.put(ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE, "");

      Map<ExtraConfigKey, String> additionalConfigs = param
            .getAdditionalConfigs();
      // putAll runs last, so caller-supplied entries override any default set above, such as
      // GUESTINFO_HOSTNAME.
      if (additionalConfigs != null) {
         xconfig.putAll(param.getAdditionalConfigs());
      }

      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xconfig);
      return extraConfigs;
   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result,
         RetryOperation retryOperation) {
      if (logger.isDebugEnabled()) {
         logger.debug("Perf:SviCreateForkChildAction.Done; vmName=" + vmName);
      }
      // This action never asks for a retry; any failure is handled once in the callback.
      retryOperation.retry = false;

      // Non-success statuses leave mResultCloneMoId unset, so getResultCloneMoId keeps failing its
      // assertion.
      if (status == VcTaskStatus.Success) {
         Assert.notNull(result, "Clone VM's MoId is null on success");

         Assert.that(result instanceof String,
               "createForkClone operation succeeded but result is of the wrong type: "
                     + result.getClass().getName());

         // Remember the Clone's MoId
         mResultCloneMoId = (String) result;
         Assert.that(StringUtils.isNotEmpty(mResultCloneMoId),
               "Invalid Empty Clone VM MoId");
         if (logger.isDebugEnabled()) {
            logger.debug("Clone created with VM MoId: " + mResultCloneMoId);
         }
      }
   }

   /**
    * Post-processing that runs before the base completion handling.
    */
   public class CreateForkCloneCallback extends VcCompletionCallback {
      protected CreateForkCloneCallback(VcAction action) {
         super(action);
      }

      private void handleResult(final VcTaskStatus status, final Object result)
            throws CPVcSubsystemException, CPVcException {
         // Runs for every status, including null, before any other step.
         selectedHost.provisioningDone();
         // Only Success and Error act on the UUID; other statuses leave the reservation untouched.
         if (!resync && status != null) {
            switch (status) {
            case Success:
               // On success the result is the new VM's MoId, which is added to the cache with its
               // clone UUID.
               mVcSubsystem.addVmsToCacheAsync((String) result, cloneUuid);
               break;
            case Error:
               mVcSubsystem.unreserveVmUuid(cloneUuid);
               break;
            }
         }

         // Rollback of networks happens on any error, in resync mode too.
         if (status == VcTaskStatus.Error) {
            // Rollback
            getAction().rollbackReservedNetworks(instruction);
            // Only CPVcSubsystemException results carry a vCenter fault to inspect; other error
            // results get only the network rollback.
            if (result instanceof CPVcSubsystemException) {
               MethodFault fault = ((CPVcSubsystemException) result)
                     .getVcFault();
               // Host faults mark the host as failed; a powered-off parent
               // VM gets powered on again in the background.
               if (fault instanceof InvalidHostState
                     || fault instanceof HostCommunication) {
                  // Host state and communication faults put the blame on the host rather than the
                  // clone.
                  selectedHost.markAsFailed();
                  logger.warn("Marking host " + selectedHost.getMoid()
                        + " as failed: "
                        + VcUtil
                              .getMethodFaultMessage((CPVcSubsystemException) result));
               } else if (fault instanceof InvalidPowerState) {
                  (new Thread(new SpecificParentVmRecoverer(selectedParentVm,
                        mVcSubsystem, RecoverParentTemplateTask.RemediationAction.POWERON
                              ))).start();
                  logger.warn("Parent vm: " + selectedParentVm.getMoid()
                        + " is powered off: "
                        + VcUtil
                              .getMethodFaultMessage((CPVcSubsystemException) result));

               }

            }
         }
      }

      @Override
      public void invoke(final VcTaskStatus status, final Object result) {
         try {
            // Failures in this bookkeeping are logged and swallowed so they cannot stop the base
            // completion from running.
            handleResult(status, result);
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // Always runs in finally, so the base completion handling sees every result even if
            // handleResult threw.
            super.invoke(status, result);
         }
      }

   }

   /**
    * Per-execution inputs handed to execute; all fields are fixed at construction.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String parentVmMoId;
      private final String datastoreMoId;
      private final String replicaVmUuId;
      private final String machinePasswd;
      private final CPHost selectedHost;
      private final Map<ExtraConfigKey, String> additionalConfigs;
      private final CPVirtualMachine replicaVm;

      public CPVirtualMachine getReplicaVm() {
         return replicaVm;
      }

      public String getParentVmMoId() {
         return parentVmMoId;
      }

      public String getDatastoreMoId() {
         return datastoreMoId;
      }

      public CPHost getSelectedHost() {

         return selectedHost;
      }

      public String getReplicaVmUuId() {
         return replicaVmUuId;
      }

      public String getMachinePasswd() {

         return machinePasswd;
      }

      public Map<ExtraConfigKey, String> getAdditionalConfigs() {
         return additionalConfigs;
      }

      /**
       * Only the replica UUID and parent MoId are checked here; execute later rejects a null
       * replicaVm, and a fresh clone also needs a machine password.
       */
      public ExecuteParam(String replicaVmUuid, String parentVmMoId,
            String datastoreMoId, CPHost selectedHost, String machinePasswd,
            Map<ExtraConfigKey, String> additionalConfigs,
            CPVirtualMachine replicaVm) {
         Assert.notNullOrEmpty(replicaVmUuid,
               "Replica Vm UUID cannot be null");
         Assert.notNullOrEmpty(parentVmMoId, "Parent Vm MoId cannot be null");
         this.replicaVmUuId = replicaVmUuid;
         this.parentVmMoId = parentVmMoId;
         this.datastoreMoId = datastoreMoId;
         this.selectedHost = selectedHost;
         this.machinePasswd = machinePasswd;
         this.additionalConfigs = additionalConfigs;
         this.replicaVm = replicaVm;
      }
   }
}
