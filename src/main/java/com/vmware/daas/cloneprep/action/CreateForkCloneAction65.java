/*
 * Sends a fork-clone request for one desktop in the same way as CreateForkCloneAction60, except
 * that the network MoIds given at construction are passed to handleNetwork. createDesktopVM
 * reserves the clone UUID outside resync, records the host and parent VM for the base callback,
 * and sets up networking on those networks. It then hands the request and the base callback to
 * createForkClone. constructExtraConfigs adds the clone UUID and machine password to the common
 * config outside resync.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.ExtraConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants.VMForkChildType;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;

public class CreateForkCloneAction65 extends CreateDesktopAction {

   private static final Logger log =
         Logger.getLogger(CreateForkCloneAction65.class);
   /**
    * Passed unchanged to handleNetwork on each createDesktopVM call; nothing here checks it for
    * null.
    */
   private final String[] networkMoIds;

   public CreateForkCloneAction65(Task parentTask,
         IVcSubsystem vcSubsystem, String cloneUuid, String vmName,
         String vmGuestName, String folderMoId, VMForkChildType childType,
         boolean resync, String rpMoid, String[] networkMoIds) {
      super(parentTask, vcSubsystem, cloneUuid, vmName, vmGuestName,
            folderMoId, childType, resync, rpMoid);
      this.networkMoIds = networkMoIds;
   }

   @Override
   protected void createDesktopVM(IVcSubsystem vcSubsystem,
         CreateDesktopExecuteParam param, List<OptionValue> extraConfigs)
         throws CPException
   {
      Assert.notNull(vcSubsystem, "VcSubsystem is missing");
      Assert.notNull(param, "ExcecuteParam is missing");

      // A UUID that is already reserved aborts with an exception before populateInstantCloneParams
      // or handleNetwork runs.
      if (!resync && !mVcSubsystem.reserveVmUuid(cloneUuid)) {
         throw new CPException("CloneUuid " + cloneUuid
               + " already used. Cannot clone vm " + vmName);
      }

      populateInstantCloneParams(param);
      // set up networking for the clone on the given networks
      instruction = handleNetwork(param.getReplicaVm(), networkMoIds, null, null);
      // getFolderMoId runs here and may resolve a resync folder from rpMoid; without a network
      // instruction the vdc argument is null.
      vcSubsystem.createForkClone(vmName, param.getParentVmMoId(),
            getFolderMoId(), param.getDatastoreMoId(), rpMoid, extraConfigs,
            childType, vcCallback, (instruction == null) ? null : instruction.vdc);
   }

   @Override
   protected List<OptionValue> constructExtraConfigs(
         CreateDesktopExecuteParam param) throws CPException
   {
      Map<ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);
      if (!resync) {
         // CP_CLONE_UUID is put after the caller's additional configs, so it replaces any entry
         // with that key; resync clones get neither this key nor the machine password.
         xconfig.put(ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
         constructMachinePasswordConfig(param, xconfig);
      }
      return VcUtil.constructExtraConfigs(xconfig);
   }
}
