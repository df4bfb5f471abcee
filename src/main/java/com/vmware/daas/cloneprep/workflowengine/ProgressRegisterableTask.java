package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.RequestProgressListener;
import com.vmware.vdi.logger.Logger;

public abstract class ProgressRegisterableTask extends Task {
   protected ProgressRegisterableTask(Request request) {
      super(request);
   }

   private static final Logger logger = Logger.getLogger(ProgressRegisterableTask.class);

   /**
    * Register for progress report
    *
    * @param rpListener
    * @throws CPException
    */
   public void registerProgressReport(RequestProgressListener rpListener) throws CPException {
      // The request-level entry is registered first. Each clone entry is then registered under the
      // same request id.
      ProgressReportHandler.getInstance().register(getRequestId(), this, rpListener);
      registerCloneLevelTasks();
   }

   /**
    * 1. For all sub-tasks that are clone level task, register their progress report 2. For all
    * sub-tasks that are not clone level task, continue exploring their action links recursively.
    *
    * @throws CPException
    */
   private void registerCloneLevelTasks() throws CPException {
      registerCloneLevelTasks(this);
   }

   private void registerCloneLevelTasks(Task task) throws CPException {
      Action[] actions = task.getActions();

      // This check runs before the task's own clone-level check, so a CloneProgressUpdateable task
      // with null actions is never registered here.
      if (actions == null) {
         logger.error("No actions found for task: " + task.getTaskId());
         // If there is no action for the task just return
         return;
      }

      if (task instanceof CloneProgressUpdateable) {
         CloneProgressUpdateable cpr = (CloneProgressUpdateable) task;
         registerCloneProgress(cpr);
      }

      // Only ExecuteMultipleTasksAction links lead to sub-tasks. All other action types are
      // skipped.
      for (Action action : actions) {

         if (action instanceof ExecuteMultipleTasksAction) {
            ExecuteMultipleTasksAction emta = (ExecuteMultipleTasksAction) action;
            Task[] tasks = emta.getTasks();

            // A null task array is skipped so that the remaining actions are still examined.
            if (tasks == null) {
               continue;
            }

            for (Task t : tasks) {
               // if it is clone level task, register for progress
               if (t instanceof CloneProgressUpdateable) {
                  CloneProgressUpdateable cpr = (CloneProgressUpdateable) t;
                  registerCloneProgress(cpr);
               } else {
                  registerCloneLevelTasks(t); // dive into the sub-task
               }
            }
         }
      }
   }

   /**
    * Register Clone Level progress
    *
    * @param cpr
    * @throws CPException
    */
   private void registerCloneProgress(CloneProgressUpdateable cpr) throws CPException {
      ProgressReportHandler.getInstance().registerCloneProgress(getRequestId(), cpr.getCloneUUID(),
                                                                cpr.getCloneTotalShares());
   }
}
