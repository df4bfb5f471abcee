/*
 * Reconfigures a VM's extraConfig entries in vCenter and mirrors selected changes into the local
 * cache and VM object. execute merges the keys to add with the keys to remove, which are written
 * as empty values. It drops CP_PRIMED when the value matches the VM's current primed id and
 * records in instance fields whether the primed id, debug state or surrogate tag changes.
 * reconfigVm receives a custom callback that reads those fields on Success to update the cache,
 * and it reports Error instead when the primed-id update fails. Aborted params, and merged maps
 * that end up empty, complete at once with Success.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UpdateExtraConfigAction extends VcAction {

   /**
    * Input parameter for this action.
    *
    *
    */
   public static class ExecuteParam implements ActionInParam {
      /**
       * VM whose extraConfig is changed; the constructor requires it to be non-null.
       */
      private final CPVirtualMachine vm;
      private final Map<ExtraConfigKey, String> extraConfigToAdd;
      private final List<ExtraConfigKey> extraConfigToRemove;
      /**
       * When true, execute reports Success without reading any other field.
       */
      private final boolean abortAction;

      public ExecuteParam(final CPVirtualMachine vm,
            final Map<ExtraConfigKey, String> xconfigToAdd,
            final List<ExtraConfigKey> xconfigToRemove) {
         this(vm, xconfigToAdd, xconfigToRemove, false);
      }

      public ExecuteParam(final CPVirtualMachine vm,
            final Map<ExtraConfigKey, String> xconfigToAdd,
            final List<ExtraConfigKey> xconfigToRemove,
            final boolean abort) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
         this.extraConfigToAdd = xconfigToAdd;
         this.extraConfigToRemove = xconfigToRemove;

         boolean addEmpty = (xconfigToAdd == null || xconfigToAdd.isEmpty());
         boolean removeEmpty = (xconfigToRemove == null || xconfigToRemove.isEmpty());
         // At least one of the two must have entries; either one may be null as long as the other
         // does not.
         Assert.that(!addEmpty || !removeEmpty,
               "Both extra config to add and to remove are null or empty");

         this.abortAction = abort;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }

      public Map<ExtraConfigKey, String> getExtraConfigsToAdd() {
         return extraConfigToAdd;
      }

      public List<ExtraConfigKey> getExtraConfigsToRemove() {
         return extraConfigToRemove;
      }

      public boolean isActionAborted() {
         return abortAction;
      }
   }

   private static final Logger logger = Logger.getLogger(UpdateExtraConfigAction.class);
   /**
    * The fields below are filled in by execute and read later by the callback, so they carry state
    * between the two.
    */
   private CPVirtualMachine vm;
   private boolean hasPrimeTagChanged = false;
   private boolean isSurrogateTagRemoved = false;
   /**
    * Value passed to updatePrimeIdInCache; meaningful only when hasPrimeTagChanged is true.
    */
   private String newPrimeId = null;
   /**
    * Stays null unless INTERNAL_VM_DEBUG_STATE appears in the merged map; an empty string here
    * comes from a key removal.
    */
   private String newDebugState = null;

   public UpdateExtraConfigAction(final Task parentTask, final IVcSubsystem vcSubsystem,
            final String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new UpdateExtraConfigAction for Task " + parentTask);
      }
      // Replaces the inherited callback so the cache updates run before the base completion
      // handling. The constructor must set it before execute, which both invokes it directly and
      // hands it to reconfigVm.
      vcCallback = new UpdateExtraConfigActionCallback(this);
      mSharesNum = 5;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam) actionParams;
      if (inParam.isActionAborted()) {
         if (logger.isDebugEnabled()) {
            logger.debug("UpdateExtraConfigAction is aborted. Treat it as a success.");
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      vm = inParam.getVirtualMachine();
      Assert.notNull(vm, "CPVirtualMachine cannot be null");
      Map<ExtraConfigKey, String> resultingExtraConfig = new HashMap<ExtraConfigKey, String>();

      if (inParam.getExtraConfigsToAdd() != null) {
         resultingExtraConfig.putAll(inParam.getExtraConfigsToAdd());
      }

      if (inParam.getExtraConfigsToRemove() != null) {
         for (ExtraConfigKey key : inParam.getExtraConfigsToRemove()) {
            // Removals are applied after additions, so a key that is both added and removed ends
            // up with an empty value.
            resultingExtraConfig.put(key, "");
         }
      }

      // Check if there is any change in PrimeId.
      // Remove CP_PRIMED tag from vc reconfig spec, if it is same as the vm's current one.
      // Only update PrimeId in vc reconfig spec, if it is different from the vm's current one.
      if (resultingExtraConfig.containsKey(ExtraConfigKey.CP_PRIMED)) {
         String primedId = resultingExtraConfig.get(ExtraConfigKey.CP_PRIMED);
         // The comparison ignores case, so "abc" against a current "ABC" counts as unchanged, and
         // the key is dropped from the spec.
         if (!StringUtils.equalsIgnoreCase(primedId, vm.getPrimedId())) {
            hasPrimeTagChanged = true;
            newPrimeId = primedId;
         } else {
            // Dropping the only entry can leave the map empty, which leads to the no-op path
            // below.
            resultingExtraConfig.remove(ExtraConfigKey.CP_PRIMED);
         }
      }

      // Update internal vm debug state in cache.
      if (resultingExtraConfig.containsKey(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE)) {
         newDebugState = resultingExtraConfig.get(ExtraConfigKey.INTERNAL_VM_DEBUG_STATE);
      }

      // Check if there is any change in surrogate tag.
      if (resultingExtraConfig.containsKey(ExtraConfigKey.GUESTINFO_SURROGATE)) {
         String surrogateTag = resultingExtraConfig.get(ExtraConfigKey.GUESTINFO_SURROGATE);
         // Only an empty value marks the tag as removed. Setting a non-empty surrogate value
         // leaves the flag false, and the callback does not touch the VM's surrogate state.
         if (StringUtils.isEmpty(surrogateTag)) {
            isSurrogateTagRemoved = true;
         }
      }

      // For example, a param whose only change is CP_PRIMED equal to the VM's current id ends up
      // here without calling vCenter.
      if (resultingExtraConfig.isEmpty()) {
         if (logger.isDebugEnabled()) {
            logger
                  .debug("UpdateExtraConfigAction has an effecitve no-op result. Returning with invoking reconfig.");
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      List<OptionValue> extraConfig = VcUtil.constructExtraConfigs(resultingExtraConfig);
      Assert.notNullOrEmpty(extraConfig, "Resulting Option Value array is null or empty");

      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.getExtraConfig().addAll(extraConfig);
      // vcCallback is passed here so that the cache updates in UpdateExtraConfigActionCallback run
      // with the reconfigure outcome.
      mVcSubsystem.reconfigVm(vm.getMoid(), reconfigSpec, vcCallback);
   }

   public class UpdateExtraConfigActionCallback extends VcCompletionCallback {

      private UpdateExtraConfigActionCallback(final VcAction action) {
         super(action);
      }

      @Override
      public void invoke(final VcTaskStatus status, final Object result) {

         // Ensures the base invoke runs once. When the primed-id cache update fails, that one call
         // carries Error instead of the original status.
         boolean skip = false;
         try {
            if (status == null) {
               // Returning still runs the finally block, so the base handler is called with the
               // null status.
               return;
            }

            // Only Success has extra handling; any other status goes straight to the base handler
            // in the finally block.
            switch (status) {
               case Success: {
                  if (hasPrimeTagChanged) {
                     try {
                        mVcSubsystem.updatePrimeIdInCache(vm.getMoid(), newPrimeId);
                     } catch (CPVcSubsystemException | CPVcException e) {
                        logger.error("Failed while updating primed tag for " + vm.getName());
                        if (logger.isDebugEnabled()) {
                           logger.debug("Failed while updating primed tag for " + vm.getMoid(), e);
                        }
                        // Invoke failure callback to retry again.
                        skip = true;
                        // Reports Error with the exception as the result. The break skips the
                        // debug-state and surrogate updates, and skip stops the finally block from
                        // also forwarding Success.
                        super.invoke(VcTaskStatus.Error, e);
                        break;
                     }
                  }

                  if (newDebugState != null) {
                     mVcSubsystem.updateVmDebugStateInCache(vm.getMoid(), newDebugState);
                     if (logger.isDebugEnabled()) {
                        logger.debug("Update debug state to " + newDebugState + " for moid: "
                              + vm.getMoid());
                     }
                  }

                  if (isSurrogateTagRemoved) {
                     // Updates the in-memory CPVirtualMachine object passed in the param, not the
                     // vCenter config.
                     vm.setSurrogateClone(false);
                  }
                  break;
               }
            }
         } catch (Exception e) {
            // An exception here, such as one from the debug-state update, is only logged, and the
            // finally block still forwards the original status to the base handler.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            if (!skip) {
               super.invoke(status, result);
            }
         }
      }
   }
}
