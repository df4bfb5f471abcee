/*
 * Creates one desktop VM as a fork clone of a parent VM. execute checks its
 * CreateDesktopExecuteParam, records the target folder, asks the subclass for the extra-config
 * list, and then calls the subclass's createDesktopVM, which sends the asynchronous platform
 * request. The shared extra config is built here in layers: fixed clone-prep keys, then the
 * caller's additional configs on top, then the guest VM path outside resync mode. When the request
 * finishes, CreateDesktopCallback works on state the subclass set before sending it: the selected
 * host, the parent VM, the reserved clone UUID and the network instruction. handleVcResult stores
 * the new clone's MoId, and getResultCloneMoId returns it.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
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

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Run the create desktop workflow This class manages the execution and rollback
 * for a particular desktop creation.
 * This is an abstract class and the cloneprep library may supply more than one
 * implementation which will be specialized for the version of the host being
 * provisioned.
 */
public abstract class CreateDesktopAction extends VcAction {
   /**
    * Invocation parameter
    */
   public static class CreateDesktopExecuteParam implements ActionInParam {
      private final String parentVmMoId;
      private final String datastoreMoId;
      /**
       * execute reads this field directly, since it has no getter, and copies it over the action's
       * folder; a null value is later resolved by getFolderMoId.
       */
      private final String folderMoId;
      private final String machinePasswd;
      private final CPHost selectedHost;
      /**
       * These entries are applied last in constructPostMachineConfig, so they replace the fixed
       * defaults that have the same key; null is allowed and skipped.
       */
      private final Map<ExtraConfigKey, String> additionalConfigs;
      /**
       * Must be non-null when execute runs; its instance UUID becomes CP_REPLICA_UUID, and the
       * subclasses pass it to handleNetwork.
       */
      private final CPVirtualMachine replicaVm;
      /**
       * execute copies this onto the action, and the callback later reads it to choose synchronous
       * cache insertion on success.
       */
      private final boolean isVGPUOnLocalDS;

      public CreateDesktopExecuteParam(
         CPVirtualMachine replicaVm,
         String parentVmMoId,
         String datastoreMoId,
         String folderMoId,
         CPHost selectedHost,
         String machinePasswd,
         Map<ExtraConfigKey, String> additionalConfigs,
         boolean isVGPUOnLocalDS)
      {
         this.replicaVm = replicaVm;
         this.parentVmMoId = parentVmMoId;
         this.datastoreMoId = datastoreMoId;
         this.folderMoId = folderMoId;
         this.selectedHost = selectedHost;
         this.machinePasswd = machinePasswd;
         this.additionalConfigs = additionalConfigs;
         this.isVGPUOnLocalDS = isVGPUOnLocalDS;
      }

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

      /**
       * Dereferences replicaVm, so it depends on the non-null check that execute makes before
       * building configs.
       */
      public String getReplicaVmUuId() {
         return replicaVm.getInstanceUuid();
      }

      public String getMachinePasswd() {
         return machinePasswd;
      }

      public Map<ExtraConfigKey, String> getAdditionalConfigs() {
         return additionalConfigs;
      }
   }

   /**
    * Callback for the action.
    *
    * This class is instantiated in the constructor of this action.
    */
   public class CreateDesktopCallback extends VcCompletionCallback {
      protected CreateDesktopCallback(VcAction action) {
         super(action);
      }

      /**
       * Reads the enclosing action's fields, so it depends on selectedHost, selectedParentVm,
       * instruction and cloneUuid as they were set before the request was sent.
       */
      private void handleResult(VcTaskStatus status, Object result)
         throws CPVcSubsystemException, CPVcException
      {

         // HACK: Linked Clone is actually done sync, so it shouldn't mark
         // provisinging done here.
         if (!(getAction() instanceof CreateLinkedCloneAction)) {
            selectedHost.provisioningDone();
         }

         // In resync mode the subclasses reserve no UUID, so cache insertion and UUID release are
         // both skipped; a null status also skips them.
         if (!resync && status != null) {
            switch (status) {
               case Success:
                  if (isVGPUOnLocalDS) {
                     // On success the result is the new clone's MoId string; vGPU clones on a
                     // local datastore go through the synchronous cache call, and all others go
                     // through the asynchronous one together with cloneUuid.
                     mVcSubsystem.addVmsToCacheSync((String) result);
                  } else {
                     mVcSubsystem.addVmsToCacheAsync((String)
                           result, cloneUuid);
                  }
                  break;
               case TimedOut:
               case Error:
                  // Timeouts and errors free the UUID that createDesktopVM reserved.
                  mVcSubsystem.unreserveVmUuid(cloneUuid);
                  break;
            }
         }

         if (status == VcTaskStatus.Error) {
            // Every error releases the networks that handleNetwork recorded in instruction,
            // including errors in resync mode and for linked clones.
            getAction().rollbackReservedNetworks(instruction);

            // Faults are classified only when the result is the subsystem exception carrying the
            // platform fault, and only for actions that are not linked clones.
            if (result instanceof CPVcSubsystemException && !(getAction() instanceof CreateLinkedCloneAction)) {
               MethodFault fault = ((CPVcSubsystemException)result).getVcFault();

               // If we encounter a fault pertaining to the allocated host, we will mark it as FAILED
               if (fault instanceof InvalidHostState || fault instanceof HostCommunication) {
                  selectedHost.markAsFailed();

                  logger.warn("Marking host " + selectedHost.getMoid() + " as failed: " + VcUtil.getMethodFaultMessage((CPVcSubsystemException)result));
               }
               // If the parent VM is powered off, power it on again in the background
               else if (fault instanceof InvalidPowerState) {
                  // The power-on recovery runs on a new thread, so the callback does not wait for
                  // it.
                  new Thread(new SpecificParentVmRecoverer(selectedParentVm, mVcSubsystem, RecoverParentTemplateTask.RemediationAction.POWERON)).start();

                  logger.warn("Parent vm: " + selectedParentVm.getMoid() + " is powered off: " + VcUtil.getMethodFaultMessage((CPVcSubsystemException)result));
               }
            }
         }
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {
            // Any failure while handling the result is only logged, and super.invoke runs in
            // finally, so the base completion step always happens.
            handleResult(status, result);
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         }  finally {
            super.invoke(status, result);
         }
      }
   }

   private static final Logger logger = Logger.getLogger(CreateDesktopAction.class);

   /**
    * May be null only in resync mode, as validateInput allows.
    */
   protected final String cloneUuid;

   protected final String vmName;

   protected final String vmGuestName;

   protected final String rpMoid;

   /**
    * Resync mode skips UUID reservation, the clone UUID and machine password configs, and the
    * guest VM path, and it lets getFolderMoId derive the folder from the resource pool.
    */
   protected final boolean resync;

   /**
    * Empty until handleVcResult records a successful result.
    */
   protected String mResultCloneMoId;

   protected String folderMoId;

   protected VMForkChildType childType;

   /**
    * Set by populateInstantCloneParams; the callback marks this host done, or marks it failed on
    * host faults.
    */
   protected CPHost selectedHost;

   protected CPVirtualMachine selectedParentVm;

   /**
    * Set by the subclasses from handleNetwork before the request; its vdc goes to createForkClone,
    * and the callback rolls it back on error.
    */
   protected NetworkConfigInstruction instruction = null;

   // VM is on a local datastore with vGPU; the cache is updated synchronously on success
   protected boolean isVGPUOnLocalDS;

   public CreateDesktopAction(Task parentTask,
         IVcSubsystem vcSubsystem, String cloneUuid,String vmName,
         String vmGuestName, String folderMoId,
         VMForkChildType childType, boolean resync, String rpMoid)
   {
      super(parentTask, vcSubsystem, rpMoid);

      vcCallback = new CreateDesktopCallback(this);

      validateInput(vcSubsystem, cloneUuid, vmName, vmGuestName,
            childType, resync);

      this.cloneUuid = cloneUuid;
      this.vmName = vmName;
      this.vmGuestName = vmGuestName;
      this.folderMoId = folderMoId;
      this.rpMoid = rpMoid;
      this.childType = childType;
      this.resync = resync;
      mSharesNum = 10;

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateDesktopAction for Task " + parentTask);
      }
   }

   private void validateInput(IVcSubsystem vcSubsystem,
         String cloneUuid, String vmName, String vmGuestName,
         VMForkChildType childType, boolean resync)
   {
      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      // cloneUuid may be null only in resync mode; the two names must be non-empty and childType
      // non-null in every mode.
      if (!resync) {
         Assert.notNull(cloneUuid, "CloneUUID is null");
      }
      Assert.notNullOrEmpty(vmName, "Null param: vmName");
      Assert.notNullOrEmpty(vmGuestName, "Vm Guest name is null.");
      Assert.notNull(childType, "Fork ChildType is null.");
   }

   public String getResultCloneMoId() {
      // Fails with an assertion if called before a successful completion has stored the MoId.
      Assert.that(StringUtils.isNotEmpty(mResultCloneMoId),
         "Accessed clone moid before completion");

      return mResultCloneMoId;
   }

   protected String getFolderMoId() throws CPException {
      // Resolved lazily: a null folder fails the assertion outside resync, while in resync the
      // folder is looked up from rpMoid and kept in the field for later calls.
      if (folderMoId == null) {
         if (!resync) {
            Assert.notNullOrEmpty(folderMoId, "Folder moid is null.");
         } else {
            folderMoId = Util.getResyncFolderMoId(mVcSubsystem, rpMoid);
         }
      }
      return folderMoId;
   }

   /**
    * Execute the action. This sends an asynchronous request to the
    * platform adaptor to create the VM with the given parameters.
    *
    * Once it has completed, it populates itself with the result of
    * the operation.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof CreateDesktopExecuteParam,
         "ActionInParam is of the wrong type: " +
         actionParams.getClass().getName());
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled,
         "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Executing action " + this);
      }

      CreateDesktopExecuteParam param = (CreateDesktopExecuteParam)actionParams;

      Assert.notNull(param.getReplicaVm(), "Replica Vm is null");

      // Replaces the constructor's folder even with null; this has to happen before
      // constructExtraConfigs, because addDefaultGuestInfoVmPath reads the folder through
      // getFolderMoId.
      folderMoId = param.folderMoId;

      List<OptionValue> extraConfigs = constructExtraConfigs(param);
      // Stored before createDesktopVM sends the request, so the callback sees the value for this
      // run.
      isVGPUOnLocalDS = param.isVGPUOnLocalDS;

      createDesktopVM(mVcSubsystem, param, extraConfigs);
   }

   protected abstract void createDesktopVM(IVcSubsystem vcSubsystem,
         CreateDesktopExecuteParam param, List<OptionValue> extraConfigs)
         throws CPException;

   protected abstract List<OptionValue> constructExtraConfigs(
            CreateDesktopExecuteParam param) throws CPException;

   protected Map<ExtraConfigKey, String> constructCommonExtraConfigs(
            CreateDesktopExecuteParam param) throws CPException
   {
      Map<ExtraConfigKey, String> xconfig = constructPostMachineConfig(param);

      // Resync clones get no guest VM path entry.
      if (!resync) {
         addDefaultGuestInfoVmPath(xconfig);
      }

      return xconfig;
   }

      protected void constructMachinePasswordConfig(
         CreateDesktopExecuteParam param, Map<ExtraConfigKey, String> xconfig)
         throws CPException
   {
      String machinePassword = param.getMachinePasswd();
      // The subclasses call this only outside resync, so cloneUuid, which is passed along with the
      // password and guest name, is non-null here.
      Assert.notNullOrEmpty(machinePassword,
            "Machine Password must be supplied for non surrogate clone.");
      Util.constructMachinePassword(machinePassword, vmGuestName, cloneUuid,
            xconfig);
   }


   private  Map<ExtraConfigKey, String> constructPostMachineConfig(
            CreateDesktopExecuteParam param)
   {
      Map<ExtraConfigKey, String> xconfig =
            VcUtil.seedClonePrepExtraConfig();
      xconfig.put(ExtraConfigKey.WRITABLE_DISK_NO_DELETE, "true");
      xconfig.put(ExtraConfigKey.GUESTINFO_SHUTDOWN_CLEANUP, "1");
      // Make sure KMS activation happens for the clone
      xconfig.put(ExtraConfigKey.GUESTINFO_ACTIVATE_KMS, "1");
      xconfig.put(ExtraConfigKey.GUESTINFO_HOSTNAME, vmGuestName);
      xconfig.put(ExtraConfigKey.CP_REPLICA_UUID, param.getReplicaVmUuId());
      // The clone starts in the pending customization state; the parent and replica states and the
      // three markers below are set to empty strings.
      xconfig.put(ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE,
            GUEST_CUSTOMIZATION_STATE.pending.name());

      // For the creation parent and replica VM must be not be in customization
      // state
      xconfig.put(ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE, "");
      xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE, "");

      xconfig.put(ExtraConfigKey.GUESTINFO_IT, "");
      xconfig.put(ExtraConfigKey.GUESTINFO_REPLICA, "");
      xconfig.put(ExtraConfigKey.GUESTINFO_PARENT, "");

      Map<ExtraConfigKey, String> additionalConfigs =
            param.getAdditionalConfigs();
      // putAll runs last, so a caller entry replaces any default above with the same key; for
      // example, an additional GUESTINFO_HOSTNAME entry would replace vmGuestName.
      if (additionalConfigs != null) {
         xconfig.putAll(param.getAdditionalConfigs());
      }
      return xconfig;
   }

   private void addDefaultGuestInfoVmPath(
         Map<ExtraConfigKey, String> xconfig) throws CPException
   {
      String folderMoId = getFolderMoId();
      CPFolder folder = mVcSubsystem.getFolderByMoid(folderMoId);
      // Joins the folder path and the VM name with a slash; for example, folder path "/dc/vm/pool"
      // and vmName "desk-01" give "/dc/vm/pool/desk-01".
      xconfig.put(ExtraConfigKey.GUESTINFO_VM_PATH,
            folder.getPath() + "/" + vmName);
   }

protected void populateInstantCloneParams(CreateDesktopExecuteParam param)
         throws CPVcSubsystemException, CPVcException
   {
      Assert.that(StringUtils.isNotEmpty(param.getParentVmMoId()),
               "Parent VM moId for the clone is null.");

      // The callback reads both fields: the host is marked done or failed, and the parent VM may
      // be powered back on.
      selectedHost = param.getSelectedHost();
      selectedParentVm =
               mVcSubsystem.getVirtualMachineByMoid(param.getParentVmMoId());
   }

   @Override
   protected void handleVcResult(VcTaskStatus status,
         Object result, RetryOperation retryOperation) {
      if (logger.isDebugEnabled()) {
         logger.debug("Perf:CreateDesktopAction.Done; vmName=" + vmName);
      }
      // No outcome is retried; only a success stores a result, and timeouts and errors leave the
      // MoId empty.
      retryOperation.retry = false;
      if (status == VcTaskStatus.Success) {
         Assert.notNull(result, "Clone VM's MoId is null on success");
         Assert.that(result instanceof String,
            "createForkClone operation succeeded but result is of the wrong type: " +
            result.getClass().getName());

         // On success the task result is the clone's MoId string; an empty string fails the next
         // assertion.
         mResultCloneMoId = (String)result;
         Assert.that(StringUtils.isNotEmpty(mResultCloneMoId), "Invalid Empty Clone VM MoId");

         if (logger.isDebugEnabled()) {
            logger.debug("Clone created with VM MoId: " + mResultCloneMoId);
         }
      }
   }
}
