package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.Arrays;

/**
 * Action used to move VMs into a folder
 */
public class MoveVmFolderAction extends VcAction {

   /**
    * Class used as input parameter to execute the {@link MoveVmFolderAction}
    */
   public static class ExecuteParam implements ActionInParam {
      private final String[] vmMoIds;

      public ExecuteParam(String[] vmMoIdsToMove) {
         vmMoIds = vmMoIdsToMove;
      }

      public String[] getVmMoIdsToMove() {
         return vmMoIds;
      }
   }

   private static final Logger logger = Logger.getLogger(MoveVmFolderAction.class);

   // Target folder MOID
   private final String folderMoId;

   // VM MOIDs to move
   private String[] vmMoIdsToMove;

   /**
    * Constructor of {@link MoveVmFolderAction}
    */
   public MoveVmFolderAction(Task parentTask, IVcSubsystem vcSubsystem, String targetFolder, String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      folderMoId = targetFolder;
      // This callback is handed to moveIntoFolder in execute and runs once vCenter finishes the
      // move.
      this.vcCallback = new MoveFolderCallback(this);
      mSharesNum = 5;
   }

   /**
    * Executes the asynchronous task (starts moving in of Vm)
    *
    * @throws CPException
    *            Exception during execution
    * @param actionParams
    *            The input parameter used used to move a Vm into folders
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      // This is kept in a field because the callback reads the same array when the move finishes,
      // so execute must set it before that call.
      vmMoIdsToMove = inParam.getVmMoIdsToMove();
      Assert.notNullOrEmpty(vmMoIdsToMove, "vmMoIdsToMove is null or empty");
      if (logger.isDebugEnabled()) {
         logger.debug("Moving vms: " + Arrays.toString(vmMoIdsToMove) + " to folder : " + folderMoId);
      }
      // This call is asynchronous: it returns at once and the outcome arrives later in
      // MoveFolderCallback.invoke.
      mVcSubsystem.moveIntoFolder(folderMoId, vmMoIdsToMove, vcCallback);
   }

   /**
    * The callback is invoked when the asynchronous vCenter call finishes (error, success or cancel).
    */
   public class MoveFolderCallback extends VcCompletionCallback {

      private MoveFolderCallback(VcAction action) {
         super(action);
      }

      /**
       * Processes the result of the vCenter call.
       */
      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {

            if (status != null) {
               switch (status) {
                  // The cache is updated only on Success; Error or cancel leaves the cached parent
                  // folders as they were.
                  case Success:
                     // Update the VM parent folders
                     for (String vmMoId : vmMoIdsToMove) {
                        mVcSubsystem.updateVmFolderInCache(vmMoId, folderMoId);
                     }
                     break;
                  default:
                     break;
               }
            }
         } catch (Exception e) {
            // A failed cache update is logged and not rethrown, so the finally block still reports
            // completion.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // This always runs, so the action completes with vCenter's status even if the cache
            // update threw.
            super.invoke(status, result);
         }
      }
   }

}
