/*
 * Takes a snapshot of one VM through the vCenter subsystem, with the name and description fixed at
 * construction and the VM given to execute through ExecuteParam. execute must run first, because
 * it stores the VM moid that the completion callback reads. On success the callback records the
 * new snapshot as the VM's root snapshot in the subsystem. handleVcResult keeps the snapshot moid
 * for getResultSnapshotMoId and never asks for a retry.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public class CreateSnapshotAction extends VcAction {
   private static final Logger logger = Logger.getLogger(CreateSnapshotAction.class);

   /**
    * Set by execute and read later by the callback.
    */
   private String sourceVmMoId;
   private String snapshotName;
   private String description;
   /**
    * Null until a successful task result arrives.
    */
   private String resultSsMoId;

   /**
    * Updates the snapshot in cache of the vm.
    */
   public class CreateSnapshotCallback extends VcCompletionCallback {

      private CreateSnapshotCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus vcTaskStatus, Object vcTaskResult) {
         try {
            if (vcTaskStatus == VcTaskStatus.Success) {
               // Success must carry the new snapshot moid as a String; a failed check is caught
               // below and only logged, so the cache is not updated.
               Assert.notNull(vcTaskResult, "Snapshot MoId is null on success");
               Assert.that(
                  vcTaskResult instanceof String,
                  "Unexpected VC result object, expecting String, got: " + vcTaskResult.getClass().getName()
                  );

               mVcSubsystem.updateVmRootSnapshot(
                  sourceVmMoId, // vmMoId
                  (String)vcTaskResult // Snapshot Moid
                  );
            }
         } catch(Exception ex) {
            logger.warn("Exception encountered during callback handling", ex);
         } finally {
            // Runs whatever the outcome, so a cache update failure never blocks completion
            // handling.
            super.invoke(vcTaskStatus, vcTaskResult);
         }
      }
   }

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(String vmMoId) {
         // Null and empty moids are rejected here, before execute.
         Assert.that(!StringUtils.isEmpty(vmMoId), "vmMoId cannot be empty");
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }
   }


   /**
    * Null until the task succeeds; read it only after completion.
    */
   public String getResultSnapshotMoId() {
      return resultSsMoId;
   }


   public CreateSnapshotAction(
            Task parentTask,
            IVcSubsystem vcSubsystem,
            String snapshotName,
            String snapshotDescription,
            String rpMoid)
   {
      super(parentTask, vcSubsystem, rpMoid);

      Assert.that(!StringUtils.isEmpty(snapshotName), "Must provide snapshotName");
      Assert.that(!StringUtils.isEmpty(snapshotDescription), "Must provide snapshotDescription");

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CreateSnapshotAction for task " + parentTask);
      }

      this.snapshotName = snapshotName;
      this.description = snapshotDescription;

      this.mSharesNum = 40;
      this.vcCallback = new CreateSnapshotCallback(this);
   }


   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
               "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam)actionParams;
      Assert.notNull(param.getVmMoId(), "Vm MoId is null");
      sourceVmMoId = param.getVmMoId();

      // A canceled action must not reach vCenter.
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

      if (logger.isDebugEnabled()) {
         logger.debug("Execute CreateSnapshotAction on VM: " + sourceVmMoId);
      }

      // Returns after submitting; the snapshot moid arrives later in the callback and
      // handleVcResult.
      mVcSubsystem.createSnapshot(
               sourceVmMoId,          // vmMoId
               snapshotName,          // name
               description,     // description
               vcCallback);
   }


   @Override
   protected void handleVcResult(VcTaskStatus vcTaskStatus, Object vcTaskResult, RetryOperation retryOperation) {
      // Retry is off for every status, so a failed snapshot is not resubmitted.
      retryOperation.retry = false;

      // On error nothing is stored, so getResultSnapshotMoId keeps returning null.
      if (vcTaskStatus == VcTaskStatus.Success) {
         Assert.notNull(vcTaskResult, "Snapshot MoId is null on success");
         Assert.that(vcTaskResult instanceof String,
                  "Unexpected VC result object, expecting String, got: " + vcTaskResult.getClass().getName());
         resultSsMoId = (String) vcTaskResult;
         Assert.that(!StringUtils.isEmpty(resultSsMoId), "Empty snapshot moid");
         logger.info("Snapshot created for vm moid: " + sourceVmMoId + ". Snapshot moid:" + resultSsMoId);
      }
   }

}
