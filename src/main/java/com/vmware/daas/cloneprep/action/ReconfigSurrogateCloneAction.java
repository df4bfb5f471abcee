/*
 * Builds and submits a vCenter reconfigure that gives a surrogate clone VM the resync target's
 * name, BIOS UUID and extra-config entries, and can attach its NIC as the network instruction from
 * handleNetwork directs. execute takes the surrogate and builds the spec through
 * createReconfigSpec, which also records cloneName, cloneUuid and targetBiosUuid on the action. It
 * then hands the spec to reconfigVm together with the nested callback. When the task completes,
 * that callback reads those same fields to update the VM cache on success or to roll back reserved
 * networks on error, so execute must run before it fires.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.InvalidState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Action for configuring a surrogate replica based clone with resync attributes.
 * It also connects the NIC on the clone to an undercommit network, if available
 */
public class ReconfigSurrogateCloneAction extends VcAction {

   private static final Logger logger = Logger.getLogger(ReconfigSurrogateCloneAction.class);
   /**
    * Caller-supplied extra-config values; may be null or empty, and execute reads only the resync
    * MAC address entry from it.
    */
   private final Map<VcConstants.ExtraConfigKey, String> additionalConfigs;
   /**
    * Network MoIds handed to handleNetwork when it picks the NIC configuration for the surrogate.
    */
   private String[] networkMoIds;
   /**
    * Caller-supplied advanced settings, converted to extra-config entries and merged into the spec
    * after the clone UUID.
    */
   private final Map<String, String> advConfigMap;
   protected CPVirtualMachine surrogate;
   protected String surrogateMoId;
   protected String cloneUuid;
   protected String cloneName;
   protected String targetBiosUuid;
   /**
    * Kept from execute so the callback can pass it to rollbackReservedNetworks if the reconfigure
    * fails.
    */
   protected VcUtil.NetworkConfigInstruction instruction;

   public ReconfigSurrogateCloneAction(final Task parentTask, final IVcSubsystem vcSubsystem,
                 final String rpMoid, final Map<VcConstants.ExtraConfigKey, String>
                 additionalConfigs, final String[] networkMoIds, final Map<String,String> advConfigMap) {
      super(parentTask, vcSubsystem, rpMoid);
      this.additionalConfigs = additionalConfigs;
      this.networkMoIds = networkMoIds;
      this.advConfigMap = advConfigMap;
      // The callback is an inner class, so it reads surrogateMoId, cloneUuid, cloneName,
      // targetBiosUuid and instruction from this action when the task completes.
      vcCallback = new ReconfigSurrogateCloneCallback(this);
      mSharesNum = 5;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      // The surrogate is read straight from the nested parameter's private field;
      // createReconfigSpec later gets the same object through getVirtualMachine.
      final ExecuteParam inParam = (ExecuteParam) actionParams;
      String macAdd = null;
      this.surrogate = inParam.surrogateClone;
      Assert.notNull(surrogate, "Surrogate Clone is null");
      surrogateMoId = surrogate.getMoid();

      // Building the spec first fills cloneName, cloneUuid and targetBiosUuid for the callback,
      // and it throws on a missing BIOS UUID before handleNetwork is ever called.
      final VirtualMachineConfigSpec reconfigSpec = createReconfigSpec(inParam);
      // Without additional configs macAdd stays null and handleNetwork gets no MAC address.
      if (additionalConfigs != null && !additionalConfigs.isEmpty()) {
         macAdd = additionalConfigs.get(VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR);
      }

      instruction = handleNetwork(inParam.getReplicaVm(), networkMoIds, macAdd, surrogate);
      // A device inside the instruction means an existing device is being attached; its single
      // device change replaces any device changes already on the spec, while the name, UUID and
      // extra config stay.
      if (instruction != null && instruction.vdc != null && instruction.vdc.getDevice() != null) {
         /* This is the attach existing case since we get a device. Just set the change. */
         reconfigSpec.getDeviceChange().clear();
         reconfigSpec.getDeviceChange().addAll(Arrays.asList(instruction.vdc));
      }
      mVcSubsystem.reconfigVm(this.surrogate.getMoid(),
            reconfigSpec, this.vcCallback);
   }

   protected VirtualMachineConfigSpec createReconfigSpec(final ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      final ExecuteParam inParam = (ExecuteParam) actionParams;

      Assert.notNull(inParam.getVirtualMachine(), "NULL VM passed");
      final CPVirtualMachine surrogate = inParam.getVirtualMachine();

      final CPVirtualMachine replicaVM = inParam.getReplicaVm();
      Assert.notNull(replicaVM, "NULL replica VM passed");

      // Stored on the action because the success callback writes these values into the VM cache.
      this.cloneName = surrogate.getResyncTargetName();
      this.cloneUuid = surrogate.getCloneUuid();

      logger.debug("Printing existing values, surrogateCloneUUID={}, replicaCloneUUID={} and surrogateCloneName={}",
            this.cloneUuid, replicaVM.getCloneUuid(), surrogate.getName());
      /* Use the surrogate name as clone UUID if it is missing or copied from the replica */
      if ((cloneUuid) == null || (this.cloneUuid.equals(replicaVM.getCloneUuid()))) {
         // Example: surrogate and replica both report clone UUID "u-1", so the surrogate's name,
         // say "pool-7", becomes the clone UUID instead; a surrogate with no clone UUID is handled
         // the same way.
         this.cloneUuid = surrogate.getName();
      }

      final VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.setName(this.cloneName);

      final Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<VcConstants.ExtraConfigKey, String>();

      xConfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, this.cloneUuid);
      // Advanced settings are merged after the clone UUID, so an entry that converts to the same
      // key would replace it in the map.
      xConfig.putAll(Util.toExtraConfigs(advConfigMap));

      final String machinePassword = inParam.getMachinePassword();
      // Password entries are added only for a non-empty password and are built from it together
      // with the host name and the clone UUID chosen above, so the UUID substitution has to happen
      // first.
      if (StringUtils.isNotEmpty(machinePassword)) {
         Util.constructMachinePassword(machinePassword,
               surrogate.getComputerHostName(), cloneUuid, xConfig);
      }

      final String targetFolderMoId = surrogate.getResyncTargetFolderMoId();
      final CPFolder folder = mVcSubsystem.getFolderByMoid(targetFolderMoId);
      // The guest path joins the target folder's path and the resync target name, e.g. folder path
      // "/dc/vm/pool" and name "clone-1" give "/dc/vm/pool/clone-1".
      xConfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_PATH, folder.getPath() + "/" + surrogate.getResyncTargetName());

      final List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);

      reconfigSpec.getExtraConfig().addAll(extraConfigs);

      this.targetBiosUuid = surrogate.getResyncTargetBiosUuid();
      if (this.targetBiosUuid == null) {
         throw new CPException("Unable to set bios uuid for surrogate clone."
               + " The target bios uuid is missing on extra config");
      }
      reconfigSpec.setUuid(this.targetBiosUuid);
      return reconfigSpec;
   }

   @Override
   protected void handleVcResult(final VcTaskStatus status, final Object result,
                                 final RetryOperation retryOperation) {
      // Any error turns retry off by default; only an InvalidState fault from vCenter turns it
      // back on with a fixed delay. Other statuses leave the retry settings untouched.
      if(status == VcTaskStatus.Error) {
         retryOperation.retry = false;

         if (result instanceof CPVcSubsystemException) {
            final MethodFault fault = ((CPVcSubsystemException)result).getVcFault();
            if (fault instanceof InvalidState) {
               /* Retry with a fixed delay till the counter is exhausted. */
               retryOperation.retry = true;
               retryOperation.fixedDelay = true;
            }
         }
      }
   }

   /**
    * Vcallback for ReconfigSurrogateCloneAction - Update uuid and name of the surrogate clone VM.
    */
   public class ReconfigSurrogateCloneCallback extends VcCompletionCallback {
      private ReconfigSurrogateCloneCallback(final VcAction action) {
          super(action);
      }

      @Override
      public void invoke(final VcTaskStatus status, final Object result) {
         try {
            if (status != null) {
               switch (status) {
                  case Success: /* For success updating, the cacher is done here itself */
                     // Updates the cached surrogate, found by its MoId, with the values computed
                     // in createReconfigSpec.
                     mVcSubsystem.updateVmUuidsAndNameInCache(
                        surrogateMoId, cloneUuid, cloneName, targetBiosUuid);
                     break;
                  case Error:
                        // Releases networks reserved for the stored instruction; instruction can
                        // be null when handleNetwork returned none.
                        getAction().rollbackReservedNetworks(instruction);
                     break;
                  default:
                        break;
               }
            }
         } catch (Exception e) {
            // Failures in the cache update or the rollback are only logged, so the base completion
            // handling in finally still runs.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            super.invoke(status, result);
         }
      }
   }

   /**
    * Carries the replica VM, the surrogate clone and an optional machine password; both VMs are
    * asserted non-null at construction.
    */
   public static class ExecuteParam implements ActionInParam {

      private final CPVirtualMachine replicaVm;
      private final CPVirtualMachine surrogateClone;
      private final String machinePassword;

      public ExecuteParam(final CPVirtualMachine replicaVm, final CPVirtualMachine vm,
            final String machinePassword) {
         Assert.notNull(replicaVm, "NULL replicaVm passed.");
         Assert.notNull(vm, "NULL vm passed.");

         this.replicaVm = replicaVm;
         this.surrogateClone = vm;
         this.machinePassword = machinePassword;
      }

      public CPVirtualMachine getVirtualMachine() {
         return surrogateClone;
      }

      public CPVirtualMachine getReplicaVm() {
         return replicaVm;
      }

      public String getMachinePassword() {
         return machinePassword;
      }
   }
}
