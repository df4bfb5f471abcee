/*
 * Runs a fixed array of child tasks as one composite action and folds their outcomes into a single
 * result. execute lets an optional caller-supplied delegate fill in the tasks, then registers a
 * completion handler on each task and starts it through the WorkflowEngine. cancel requests
 * cancellation of each task and, if the tasks were never started, starts them so they still
 * complete. The counters, the first fault and the tasksQueued flag are shared by these paths and
 * guarded by mActionLock. When the last handler runs, the action sets its result and calls
 * notifyTaskReady.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.workflowengine.ComplexAction;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.vdi.logger.Logger;

public class ExecuteMultipleTasksAction extends ComplexAction {

    private static final Logger logger = Logger.getLogger(ExecuteMultipleTasksAction.class);

    /**
     * Number of child tasks whose completion handler has run; the action finishes when this equals
     * the task count.
     */
    private int completedTasksCounter;
    private int canceledTasksCounter;
    private boolean taskFailedFlag;
    /**
     * Set once the tasks have been started by either execute or cancel, so neither path starts
     * them a second time.
     */
    private boolean tasksQueued;
    /**
     * Fault of the earliest failed task to complete; faults from later failures are ignored.
     */
    private CPException firstFault;

    public class MultiTasksActionCompletionEventHandler extends Task.TaskCompletionEventHandler {

        private MultiTasksActionCompletionEventHandler(Task param) {
            super(param);
        }

        /**
         * Folds one child completion into the shared state. With three tasks, two successes and
         * one cancel give Success, and three cancels give Canceled. Any failure gives Failed with
         * the first recorded fault, even if the other tasks were canceled.
         */
        @Override
        public void invoke() throws CPException {
            try {
                synchronized (ExecuteMultipleTasksAction.this.mActionLock) {
                    Assert.that(ExecuteMultipleTasksAction.this.completedTasksCounter
                            < ExecuteMultipleTasksAction.this.getTasks().length,
                            "Completed tasks counter is equal or greater to the number of tasks to be executed.",
                            new Object[0]);
                    if (ExecuteMultipleTasksAction.this.completedTasksCounter
                            >= ExecuteMultipleTasksAction.this.getTasks().length) {
                        final String errMsg = "Number of completed tasks "
                                + ExecuteMultipleTasksAction.this.completedTasksCounter
                                + " greater than total tasks: "
                                + ExecuteMultipleTasksAction.this.getTasks().length;
                        throw new CPException(errMsg);
                    }

                    ExecuteMultipleTasksAction.this.completedTasksCounter++;

                    Task taskCompleted = (Task) this.callbackParam;

                    if (TaskStateDo.CompletionResult.Canceled == taskCompleted.getResult()) {
                        ExecuteMultipleTasksAction.this.canceledTasksCounter++;
                    } else if (TaskStateDo.CompletionResult.Failed == taskCompleted.getResult()) {
                        ExecuteMultipleTasksAction.this.taskFailedFlag = true;
                        // A failed task must carry a fault, because that fault may become the
                        // action's own result.
                        Assert.notNull(taskCompleted.getFault(), "Task failed but Fault Object in task is null");
                        if (ExecuteMultipleTasksAction.this.firstFault == null) {
                            ExecuteMultipleTasksAction.this.firstFault = taskCompleted.getFault();
                        }
                    }

                    if (ExecuteMultipleTasksAction.this.completedTasksCounter
                            == ExecuteMultipleTasksAction.this.getTasks().length) {
                        if (ExecuteMultipleTasksAction.this.taskFailedFlag) {
                            ExecuteMultipleTasksAction.this.setResult(TaskStateDo.CompletionResult.Failed,
                                ExecuteMultipleTasksAction.this.firstFault);
                        } else if (ExecuteMultipleTasksAction.this.canceledTasksCounter
                                == ExecuteMultipleTasksAction.this.getTasks().length) {
                            ExecuteMultipleTasksAction.this.setResult(TaskStateDo.CompletionResult.Canceled, null);
                         } else {
                            ExecuteMultipleTasksAction.this.setResult(TaskStateDo.CompletionResult.Success, null);
                        }

                        // Called only when the count reaches the total, so the parent is notified
                        // once per action.
                        ExecuteMultipleTasksAction.this.notifyTaskReady();
                    }
                }
            } catch (Exception e) {
                // Any exception here, including a failed counter check, is logged with the task ID
                // and class and rethrown wrapped in a CPException.
                ExecuteMultipleTasksAction.logger
                    .error(("Failed invoke() for task ID: " + ((Task)this.callbackParam)
                        .getTaskId()) + ", Task class: " + ((Task)this.callbackParam).getClass().getName()
                            + ". Exception: " + e.getMessage());
                throw new CPException(e);
            }
        }
    }

    public ExecuteMultipleTasksAction(Task parentTask, Task[] tasksToExecute, ServiceEndPoint srvEndPoint) throws CPException {
        super(parentTask, tasksToExecute);
        Assert.notNull(srvEndPoint, "Service endpoint is null.");
        if (logger.isDebugEnabled()) {
            logger.debug(("ExecuteMultipleTasksAction - called to execute " + tasksToExecute.length) + " tasks. ");
        }

        // The action's share count is the total of its children's shares.
        this.mSharesNum = Util.getTotalShares(tasksToExecute);
        this.mSrvEndPoint = new ServiceEndPoint(srvEndPoint.getType(), srvEndPoint.getUrl());
    }

    public static class ExecuteParam implements ActionInParam {
        private final SetTasksParams setTasksParams;

        /**
         * The delegate lets the creator set per-task parameters on the same Task instances just
         * before they are started.
         */
        public ExecuteParam(SetTasksParams setTasksParams) throws CPException {
            Assert.notNull(setTasksParams, "Delegate is null");
            this.setTasksParams = setTasksParams;
        }

        public SetTasksParams getTasksParamsDelegate() throws CPException {
            Assert.notNull(this.setTasksParams, "Task params delegate is null.");
            return this.setTasksParams;
        }

        public static interface SetTasksParams {
            public abstract void invoke(Task[] tasks) throws CPException;
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.that(this.getTasks().length > 0, "Invalid tasks array.", new Object[0]);
        Assert.that(this.getIsCancelPending() == false, "Execute is called but action has been canceled.", new Object[0]);

        // calling the delegate
        if (null != actionParams) {
            ExecuteParam emtaParams= (ExecuteParam) actionParams;
            // The delegate runs outside the lock and before any task is started, and it runs on
            // every call to execute.
            emtaParams.getTasksParamsDelegate().invoke(this.getTasks());
        }

        synchronized (this.mActionLock) {
            // If cancel has already started the tasks, execute starts nothing more.
            if (false == this.tasksQueued) {
                Task[] taskArray = this.getTasks();
                int taskCount = taskArray.length;
                int index = 0;
                while (index < taskCount) {
                    Task task = taskArray[index];
                    // Each handler is registered before its task is started, so it is in place
                    // whenever that task completes.
                    task.registerCompletionCallback(new MultiTasksActionCompletionEventHandler(task));
                    WorkflowEngine.getInstance().startNewTask(task);
                    ++index;
                }

                this.tasksQueued = true;
            }
        }
    }

    @Override
    public void cancel() {
        Task[] tasks = getTasks();
        Assert.notNull(tasks, "Tasks are null.");

        if (logger.isDebugEnabled()) {
            logger.debug(("ExecuteMultipleTasksAction - called to cancel " + tasks.length) + " tasks. ");
        }

        synchronized (this.mActionLock) {
            Task[] taskArray = tasks;
            int taskCount = taskArray.length;
            int index = 0;
            while (index < taskCount) {
                Task task = taskArray[index];
                // Cancellation is requested first, so a task that has not been queued yet starts
                // already marked for cancel.
                task.requestCancel();

                // Tasks that were never started are started anyway, with handlers, so that each
                // one reaches a completion and the action can finish. A start failure is logged,
                // and the loop continues with the next task.
                if (false == this.tasksQueued) {
                    task.registerCompletionCallback(new MultiTasksActionCompletionEventHandler(task));
                    try {
                        WorkflowEngine.getInstance().startNewTask(task);
                    } catch (CPException e) {
                        logger.error("Error starting new " + getLogString() + ". " + e.getMessage());
                        if (logger.isDebugEnabled()) {
                            logger.debug(e);
                        }
                    }
                }

                ++index;
            }

            this.tasksQueued = true;
        }
    }
}
