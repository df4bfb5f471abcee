/*
 * Reverts a VM to its current snapshot through vCenter. The VM moid is fixed at construction.
 * execute ignores its argument, starts the revert and leaves the outcome to the inherited
 * vcCallback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class RevertToCurrentSnapshotAction extends VcAction {
   private static final Logger logger = Logger.getLogger(RevertToCurrentSnapshotAction.class);
   private final String vmMoId;

   public RevertToCurrentSnapshotAction(Task parentTask, IVcSubsystem vcSubsystem, String vmMoId) {
      // Passes null as the base rpMoid; only the VM moid is needed.
      super(parentTask, vcSubsystem, null);
      Assert.notNull(vmMoId, "vmMoId is null");
      this.vmMoId = vmMoId;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new RevertToCurrentSnapshotAction for task " + parentTask);
      }
      mSharesNum = 40;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(vmMoId, "vmMoId is null");
      // Asynchronous; completion is reported through vcCallback, not by this method.
      mVcSubsystem.revertToCurrentSnapshot(vmMoId, vcCallback);
   }
}
