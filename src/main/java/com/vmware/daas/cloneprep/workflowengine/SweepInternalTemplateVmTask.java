/*
 * Deletes one internal template VM, identified by its managed object id, through a fixed chain of
 * action links. The constructor validates the VC version and builds the links. It then asks the
 * lock manager for a sweeping lock on that VM and registers it only when one is returned. The
 * links check that the VM may be swept, unprotect it, power it off, delete it, and then remove its
 * AD account unless AD operations run out of band.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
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

/**
 * Task class to delete an existing internal template VM.
 *
 */

public class SweepInternalTemplateVmTask extends SweepInternalVmTask implements
         ActionListGenerator {

   /**
    * Managed object id of the template VM; every link in the chain and the sweeping lock target
    * it.
    */
   private final String itMoId;

   /**
    * Constructor.
    *
    * @param request
    *           A handle to original request.
    * @param vcSubsystem
    *           contains VC related connections
    * @param itMoId
    *           moId of the internal template VM to sweep
    * @throws CPException
    *            If any error occurs.
    */
   public SweepInternalTemplateVmTask(final Request request,
                                      final IVcSubsystem vcSubsystem,
                                      final String itMoId) throws CPException {

      super(request, vcSubsystem);
      this.itMoId = itMoId;
      VcVersion version = this.vcSubsystem.getVcVersion();
      version.validateVersionSupport();
      // build action links
      this.addActionLinks(this.build(version));
      // The lock is looked up from the VM fetched by moid after the links are built.
      LockManager.InterTaskLock sweeperLock = LockManager.createImageLinkLockForSweeping(
                                                vcSubsystem.getVirtualMachineByMoid(itMoId),
                                      this.getClass());
      // If lock is null then it won't be registered.
      if (sweeperLock != null) {
         this.setInterTaskLock(sweeperLock);
      }
      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                                  this.getClass().getSimpleName());
      // Shares are counted after build, so an included AD-removal link adds to the total.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      this.setTaskState(taskDo);
   }

   private void createActionLinksForInternalTemplateVmDeletion(
                                                    final String vmMoId,
                                                    final List<ActionLink> actionLinks)
                                                    throws CPVcSubsystemException,
                                                    CPVcException {

      // Order matters: the sweepable check and unprotect run before power-off and delete act on
      // the VM.
      actionLinks.add(createActionLinkForCheckingVmSweepable(vmMoId, InternalVmType.INTERNAL_TEMPLATE));
      actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.INTERNAL_TEMPLATE, vmMoId));
      actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
      actionLinks.add(createActionLinkForDeleteVm(vmMoId));
      //AD account removal is skipped when AD operations are done out of band
      if(!ClonePrepContext.get().isOutOfBandAdOperation()) {
         ActionLink removeAdAction = createActionLinkForRemoveAdAccount(vmMoId);
         actionLinks.add(removeAdAction);
      }
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {

      List<ActionLink> actionLinks = new ArrayList<ActionLink>();
      // Only 6.0.0-compatible versions get links; others throw CPUnsupportedVcVersionException.
      if (version.isCompatibleWith_6_0_0()) {

         createActionLinksForInternalTemplateVmDeletion(itMoId, actionLinks);

      } else {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0,
                  version);
      }

      return actionLinks;
   }

}
