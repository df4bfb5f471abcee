/*
 * Sweeps a replica VM. Like the parent sweep, the constructor validates the vCenter version and
 * adds a check, unprotect, power-off and delete chain for the replica. It sets an inter-task lock
 * if LockManager provides one. It then records task state with total shares taken from the added
 * actions, so the links must already be in place.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SweepReplicaVmTask extends SweepInternalVmTask implements ActionListGenerator {

   private final String replicaMoId;

   public SweepReplicaVmTask(Request request, IVcSubsystem vcSubsystem,
         String replicaMoId) throws CPException {

      super(request, vcSubsystem);
      // Required because the lock lookup and every link use this moid.
      Assert.notNull(replicaMoId, "replicaMoId is null");
      this.replicaMoId = replicaMoId;

      VcVersion version = this.vcSubsystem.getVcVersion();
      version.validateVersionSupport();
      this.addActionLinks(build(version));

      // A null lock from LockManager means the task runs without one.
      LockManager.InterTaskLock conversionLock = LockManager.createImageLinkLockForSweeping(vcSubsystem.getVirtualMachineByMoid(this.replicaMoId), this.getClass());
      if (conversionLock != null) {
          setInterTaskLock(conversionLock);
      }

      TaskStateDo taskDo =
            new BaseTaskStateDo(UUID.randomUUID().toString(),
                  getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Uses the overload without a replica moid, so the sweepable check receives null for it; the
    * steps run in the order added.
    */
   private void createActionLinksForReplicaVmDeletion(final String vmMoId,
         final List<ActionLink> actionLinks) {
      actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId,
            InternalVmType.REPLICA));
      actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.REPLICA, vmMoId));
      actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
      actionLinks.add(createActionLinkForDeleteVm(vmMoId));
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      List<ActionLink> actionLinks = new ArrayList<>();

      // Any version not compatible with 6.0.0 raises CPUnsupportedVcVersionException naming 6.0.0
      // as the required version.
      if (version.isCompatibleWith_6_0_0()) {
         createActionLinksForReplicaVmDeletion(this.replicaMoId, actionLinks);
      } else {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0,
               version);
      }
      return actionLinks;
   }

}
