/*
 * Creates a linked clone whose disks are new child delta disks on the first snapshot of a replica
 * VM, submitted through createClone55. Placement, disk format and storage profiles come from the
 * constructor; the host and the CPU, core and memory overrides are fixed to null, and the grain
 * size to 4 KB. On resync no UUID is reserved, and the clone UUID extra config is written empty
 * instead of the UUID. The extra configs also clear the primed and debug-state keys and mark the
 * guest as a linked clone.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CreateLinkedCloneAction extends CreateDesktopAction {
   private String hostMoId;
   private VirtualDisk.DeltaDiskFormat diskFormat;
   private int grainSizeKb;
   private String vmProfileId;
   private String diskProfileId;
   private Integer orideNumCpu;
   private Integer orideCoresPerSocket;
   private Integer orideRamInMB;
   private String macAddr;  
   private String biosUuid;
   private String[] networkMoIds;
   private String vmPath;
   

  private static final Logger logger = Logger.getLogger(CreateLinkedCloneAction.class);

  public CreateLinkedCloneAction(Task parentTask,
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
                          String vmPath,
                          VirtualDisk.DeltaDiskFormat diskFormat,
                          String vmProfileId,
                          String diskProfileId) {
      super(parentTask, vcSubsystem, cloneUuid, vmName, vmGuestName, folderMoId, VcConstants.VMForkChildType.PERSISTENT, resync, rpMoid);

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateLinkedCloneAction for Task " + parentTask);
      }
      // Share count for this action; the other actions here use 40 for snapshots, 5 for
      // customization and 10 for destroy.
      this.mSharesNum = 10;
      this.diskFormat = diskFormat;
      // Passed to createClone55 as the grain size together with diskFormat.
      this.grainSizeKb = 4;
      this.macAddr = macAddr;
      this.biosUuid = biosUuid;
      this.networkMoIds = networkMoIds;
      this.vmPath = vmPath;
      this.hostMoId = null;
      this.vmProfileId = vmProfileId;
      this.diskProfileId = diskProfileId;
      
      // Not used at this moment
      this.orideNumCpu = null;
      this.orideCoresPerSocket = null;
      this.orideRamInMB = null;
  }


  @Override
  protected void createDesktopVM(IVcSubsystem vc,
                                 CreateDesktopExecuteParam param,
                                 List<OptionValue> extraConfigs) throws CPException {
     String replicaMoid = param.getReplicaVm().getMoid();
     Assert.that(!StringUtils.isEmpty(replicaMoid),
           "Replica Vm MoId must be set before calling this method.");

     // The replica must have at least one snapshot; the first entry of its snapshot list is taken
     // and cast to SnapshotTree.
     String ssMoid = ((SnapshotTree) param.getReplicaVm().getVmSnapshots().get(0)).getMoid();
     Assert.that(!StringUtils.isEmpty(ssMoid),
           "Set Replica Snapshot Id before calling this method.");

     // On resync the check short-circuits, so reserveVmUuid is never called and an already
     // reserved UUID does not stop the clone.
     if (!resync && !mVcSubsystem.reserveVmUuid(cloneUuid)) {
        throw new CPException(
              "CloneUuid " + cloneUuid + " already used. Cannot clone vm " + vmName);
     }

     // Only nativeFormat gives thick disks; any other value, null included, sets isThinProvisioned
     // to true.
     boolean isThinProvisioned = diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat;

     instruction = this.handleNetwork(param.getReplicaVm(), this.networkMoIds, macAddr, null);
     // The network device changes go last, and are null when handleNetwork returned no
     // instruction.
     mVcSubsystem.createClone55(
        vmName,
        replicaMoid,
        ssMoid,
        this.folderMoId,
        param.getDatastoreMoId(),
        rpMoid,
        hostMoId,
        isThinProvisioned,
        VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking,
        diskFormat,
        grainSizeKb,
        vmProfileId,
        diskProfileId,
        extraConfigs,
        orideNumCpu, // Not used at this moment
        orideRamInMB, // Not used at this moment
        orideCoresPerSocket, // Not used at this moment
        vcCallback,
        instruction == null ? null : instruction.vdc
        );
  }


  @Override
  protected List<OptionValue>constructExtraConfigs(CreateDesktopExecuteParam param) throws CPException {

    // construct common xconfigs
    Map<VcConstants.ExtraConfigKey, String> xconfig = constructCommonExtraConfigs(param);

    // For linked clone resync, cloneuuid is cleared
    if (!resync) {
       xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);
    } else {
       // Resync writes an empty value instead of the UUID, keeping the key in the map.
       xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, "");
    }

    // These two keys are always written empty, for first creation and resync alike.
    xconfig.put(VcConstants.ExtraConfigKey.CP_PRIMED, "");
    xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE, "");
    // Set to "1" on every linked clone.
    xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IS_LC, "1");
    
    return VcUtil.constructExtraConfigs(xconfig);
  }

}
