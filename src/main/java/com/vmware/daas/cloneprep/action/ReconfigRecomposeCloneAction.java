/*
 * Reconfigures a recompose clone with a single vSphere reconfigure. The spec tags the clone uuid
 * with a trailing '$' in extraConfig, optionally carries the previous BIOS uuid and a MAC address,
 * merges caller-supplied advanced settings, assigns a fresh random BIOS uuid and removes the
 * clone's first ethernet card. When a card is removed, the ports of the clone's networks are
 * unreserved in the cache while the spec is built, before the task runs. The completion callback
 * then either stores the '$'-suffixed uuid in the vm cache on success or reserves those ports
 * again on error.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/** Action to reconfigure the recompose clone with special ExtraConfig. */
public class ReconfigRecomposeCloneAction extends VcAction {

   private static final Logger logger =
         Logger.getLogger(ReconfigRecomposeCloneAction.class);

   private final Map<String, String> advConfigMap;
   private String macAddress;

   protected CPVirtualMachine recomposeClone;
   /**
    * These are filled in by execute and createReconfigSpec and read by the callback, so they must
    * be set before reconfigVm is called.
    */
   protected String recomposeCloneMoId;
   protected String recomposeCloneUuid;
   /**
    * Holds the BIOS uuid from the constructor until createReconfigSpec replaces it with a newly
    * generated one.
    */
   private String recomposeCloneBiosUuid;

   /** Completion callback for recompose clone action. */
   public class ReconfigRecomposeCloneCallback extends VcCompletionCallback {
      private ReconfigRecomposeCloneCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(final VcTaskStatus resultCode, final Object result) {
         try {
            // Returning here still runs the finally block, so the parent callback is invoked even
            // for a null status.
            if (resultCode == null) {
               return;
            }
            switch (resultCode) {
            case Success:
               // Caches the '$'-suffixed uuid built in createReconfigSpec, not the value read from
               // the clone.
               mVcSubsystem.updateVmUuidInCache(recomposeCloneMoId,
                     recomposeCloneUuid);
               break;
            case Error:
               // Nothing was unreserved when the clone had no ethernet card or no networks, so
               // there is nothing to restore.
               if (unreservedNetworkIds == null
                     || unreservedNetworkIds.length == 0) {
                  break;
               }
               // reserve the ports again on error
               handleNetworkReservation(false);
               break;
            default:
               break;
            }
         } catch (Exception e) {
            // Cache errors are logged and swallowed so the parent callback below still receives
            // the original status and result.
            logger.warn(
                  "Exception encountered during callback handling", e);
         } finally {
            super.invoke(resultCode, result);
         }
      }
   }

   /** Input param to execute ReconfigRecomposeCloneAction. */
   public static class ExecuteParam implements ActionInParam {
      
      private final CPVirtualMachine recomposeClone;

      public ExecuteParam(CPVirtualMachine vm) {
         Assert.notNull(vm, "NULL vm passed.");
         this.recomposeClone = vm;
      }
      
      public CPVirtualMachine getVirtualMachine() {
         return recomposeClone;
      }
   }

   public ReconfigRecomposeCloneAction(Task parentTask,
         IVcSubsystem vcSubsystem, String rpMoid, String macAddress,
         String recomposeCloneBiosUuid, Map<String, String> advConfigMap) {
      super(parentTask, vcSubsystem, rpMoid);
      this.advConfigMap = advConfigMap;
      this.vcCallback = new ReconfigRecomposeCloneCallback(this);
      this.macAddress = macAddress;
      this.recomposeCloneBiosUuid = recomposeCloneBiosUuid;
      super.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams)
         throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      this.recomposeClone = inParam.recomposeClone;
      Assert.notNull(recomposeClone, "Recompose Clone is null");
      this.recomposeCloneMoId = recomposeClone.getMoid();
      // The spec is built before reconfigVm is called, and building it already unreserves ports in
      // the cache.
      VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();
      mVcSubsystem.reconfigVm(recomposeClone.getMoid(), reconfigSpec,
            vcCallback);
   }

   protected VirtualMachineConfigSpec createReconfigSpec()
         throws CPException {
      // The uuid is read fresh from the clone on each call, so the '$' below is appended exactly
      // once per spec; for example an id abc becomes abc$.
      this.recomposeCloneUuid = recomposeClone.getCloneUuid();
      Assert.notNull(recomposeCloneUuid, "recomposeCloneUuid is null");
      VirtualMachineConfigSpec reconfigSpec =
            new VirtualMachineConfigSpec();
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();

      // Mark the clone uuid with a trailing '$'.
      recomposeCloneUuid += "$";

      xConfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, recomposeCloneUuid);

      // The incoming BIOS uuid is written as the resync target only when it is non-blank; a null
      // or whitespace-only value skips the key.
      if (StringUtils.isNotBlank(recomposeCloneBiosUuid)) {
         xConfig.put(VcConstants.ExtraConfigKey.CP_RESYNC_TO_BIOS_UUID,
               recomposeCloneBiosUuid);
      }
      
      // Overwrites the field, so from here on it holds the new uuid that is set on the spec below,
      // not the one passed to the constructor.
      recomposeCloneBiosUuid = UUID.randomUUID().toString();
      Assert.notNull(recomposeCloneBiosUuid, "recomposeCloneBiosUuid is null");

      if (StringUtils.isNotBlank(macAddress)) {
         xConfig.put(VcConstants.ExtraConfigKey.GUESTINFO_RESYNC_MAC_ADDR, macAddress);
      }

      // putAll runs last, so any advanced setting that maps to a key already set above replaces
      // that earlier value.
      xConfig.putAll(Util.toExtraConfigs(advConfigMap));

      List<OptionValue> extraConfigs =  VcUtil.constructExtraConfigs(xConfig);
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      reconfigSpec.setUuid(recomposeCloneBiosUuid);

      // Remove the first ethernet card of the clone, if any.
      VirtualEthernetCard vmNetworkDevice = recomposeClone.getFirstEthernetCard(false);
      // With no card, no ports are unreserved, unreservedNetworkIds keeps its prior value, and the
      // spec changes only extraConfig and the uuid.
      if (vmNetworkDevice == null) {
         logger.info(
               "No Dvs network found on VM: " + recomposeClone.getName()
               + ". No need to remove network card and treat it as success.");
      } else {
         // Unreserve allocated port.
         unreservedNetworkIds = recomposeClone.getNetworks();
         // Frees each network's port in the cache now, before the task has run; the callback's
         // Error branch reverses this by reserving the ports again.
         handleNetworkReservation(true);
         // now remove the network cards.
         VirtualDeviceConfigSpec vdc = new VirtualDeviceConfigSpec();
         vdc.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
         vdc.setDevice(vmNetworkDevice);
         reconfigSpec.getDeviceChange().add(vdc);
      }
      return reconfigSpec;
   }

   /**
    * Network ids of the clone, captured when its card is removed; createReconfigSpec and the
    * callback's Error branch share them to undo the unreserve.
    */
   protected String[] unreservedNetworkIds = null;

   /**
    * Resolves the ids through VcUtil.constructNetworks, then unreserves (true) or reserves (false)
    * each network's port in the cache; a null id array or a null or empty lookup result does
    * nothing.
    */
   private void handleNetworkReservation(boolean unreserve) {
      if (unreservedNetworkIds == null) {
         return;
      }
      List<CPNetwork> networkList = VcUtil.constructNetworks(
            unreservedNetworkIds, mVcSubsystem);
      if (networkList == null || networkList.isEmpty()) {
         return;
      }
      for (CPNetwork network : networkList) {
         if (unreserve) {
            mVcSubsystem.unreservePortOnCache(network);
         } else {
            mVcSubsystem.reservePortOnCache(network);
         }
      }
   }
}
