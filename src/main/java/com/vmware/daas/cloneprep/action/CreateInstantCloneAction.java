/*
 * Submits an instant clone of a parent VM to vCenter as a persistent fork child, reusing the
 * desktop-creation flow of CreateDesktopAction. createDesktopVM reserves the clone UUID, fills the
 * instant-clone parameters, and builds network device changes from the replica VM. It passes those
 * changes, with the extra configs from constructExtraConfigs, to createInstantClone. The
 * replacement callback releases the UUID reservation when a resync clone ends in error, then hands
 * the result to the inherited callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;

public class CreateInstantCloneAction extends CreateDesktopAction {
   private static final Logger logger = Logger.getLogger(CreateInstantCloneAction.class);

   private String macAddr;
   private String biosUuid;
   private String[] networkMoIds;
   private String vmPath;

   /**
    * Runs when the vCenter clone task finishes; its only addition to the inherited handling is
    * releasing the reserved UUID.
    */
   public class CreateInstantCloneActionCallback extends CreateDesktopCallback {
      private CreateInstantCloneActionCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus vcTaskStatus, Object vcTaskResult) {
         try {
            // Only a failed resync releases the UUID; a failed non-resync clone and any success
            // keep it reserved.
            if (resync && vcTaskStatus == VcTaskStatus.Error) {
               mVcSubsystem.unreserveVmUuid(cloneUuid);
            }
         } catch(Exception ex) {
            logger.warn("Exception encountered during callback handling", ex);
         } finally {
            // In finally so the inherited completion handling runs even when unreserving throws.
            super.invoke(vcTaskStatus, vcTaskResult);
         }

      }
   }


   public CreateInstantCloneAction(
      Task parentTask,
      IVcSubsystem vcSubsystem,
   	String cloneUuid,
   	String vmName,
   	String vmGuestName,
      String folderMoId,
      String[] networkMoIds,
   	String macAddr,
   	String biosUuid,
   	boolean resync,
   	String rpMoid,
      String vmPath
   ) {
      super(parentTask, vcSubsystem, cloneUuid, vmName, vmGuestName, folderMoId, VcConstants.VMForkChildType.PERSISTENT, resync, rpMoid);
      // Replaces any callback set by the base constructor, so every clone task reports through the
      // UUID-releasing callback.
      vcCallback = new CreateInstantCloneActionCallback(this);

      this.macAddr = macAddr;
      this.biosUuid = biosUuid;
      this.networkMoIds = networkMoIds;
      this.vmPath = vmPath;
   }


   @Override
   protected void createDesktopVM(
      IVcSubsystem vc,
      CreateDesktopExecuteParam param,
      List<OptionValue> extraConfigs
   ) throws CPException {
      Assert.notNull(vc, "VcSubsystem is missing");
      Assert.notNull(param, "ExcecuteParam is missing");

      // reserve the uuid before doing the real work
      if (!mVcSubsystem.reserveVmUuid(cloneUuid)) {
         // A false from reserveVmUuid means the UUID is already reserved; throwing here stops
         // before any network or vCenter work, on resync as well.
         throw new CPException(
            "Cloneprep Uuid " + cloneUuid + " already used. Cannot clone vm " + vmName);
      }

      // 1. Populate instantClone specific parameters
      populateInstantCloneParams(param);

      // 2. support network
      instruction = this.handleNetwork(param.getReplicaVm(), networkMoIds, macAddr, null);

      // 3. invoke vc api
      vc.createInstantClone(
         vmName, // name
         param.getParentVmMoId(), // parent vm
         this.getFolderMoId(), // folder
         param.getDatastoreMoId(), // datastore
         rpMoid, // resource pool
         extraConfigs, // extraconfigs
         instruction == null ? null : instruction.vdc, // network device changes
         biosUuid, // bios uuid
         vcCallback);
   }


   @Override
   protected List<OptionValue> constructExtraConfigs(CreateDesktopExecuteParam param) throws CPException {
      // construct common xconfigs
      Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);

      // The clone UUID is written on every instant clone, resync or not.
      xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
   	constructMachinePasswordConfig(param, xconfig);

      if (resync) {
         // Resync adds the VM's full path, e.g. vmPath "/dc/vm/pool" and vmName "desk1" give
         // "/dc/vm/pool/desk1".
         xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_VM_PATH, vmPath + "/" + vmName);
      }
      return VcUtil.constructExtraConfigs(xconfig);
   }
}
