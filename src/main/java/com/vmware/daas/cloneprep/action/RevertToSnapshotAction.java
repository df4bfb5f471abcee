/*
 * Reverts to a specific snapshot, identified by its moid, through vCenter. The snapshot moid is
 * fixed at construction, and execute ignores its argument. The revert result is delivered to the
 * inherited vcCallback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class RevertToSnapshotAction extends VcAction {
   private static final Logger logger = Logger.getLogger(RevertToSnapshotAction.class);
   private final String ssMoId;

   public RevertToSnapshotAction(Task parentTask, IVcSubsystem vcSubsystem, String snapshotMoId) {
      // The base gets a null rpMoid; only the snapshot moid is used.
      super(parentTask, vcSubsystem, null);
      Assert.notNull(snapshotMoId, "snapshotMoId is null");
      this.ssMoId = snapshotMoId;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new RevertToSnapshotAction for task " + parentTask);
      }
      mSharesNum = 40;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(ssMoId, "vmMoId is null");
      // Returns after starting the revert; success or failure arrives through vcCallback.
      mVcSubsystem.revertToSnapshot(ssMoId, vcCallback);
   }
}
