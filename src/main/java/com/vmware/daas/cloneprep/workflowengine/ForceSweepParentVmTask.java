/*
 * A SweepParentVmTask variant whose parent-deletion hook adds three steps in a fixed order:
 * unprotect the VM as a parent, power it off, then delete it.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;

import java.util.List;

public class ForceSweepParentVmTask extends SweepParentVmTask implements ActionListGenerator {
   public ForceSweepParentVmTask(final Request request, final IVcSubsystem vcSubsystem,
      final String replicaMoId, final String parentMoId) throws CPException {
      super(request, vcSubsystem, replicaMoId, parentMoId);
   }

   @Override
   protected void createActionLinksForParentVmDeletion(final String vmMoId,
      final List<ActionLink> actionLinks) {
      // Unprotecting comes first, so the power-off and delete that follow act on a VM no longer
      // protected as a parent.
      actionLinks.add(createActionLinkForUnprotectVm(InternalVmType.PARENT, vmMoId));
      actionLinks.add(createActionLinkForPowerOffVm(vmMoId));
      actionLinks.add(createActionLinkForDeleteVm(vmMoId));
   }
}
