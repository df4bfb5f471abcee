/*
 * Runs one unit of clone-prep work as an ordered list of ActionLinks, with per-task progress held
 * in a TaskStateDo whose nextActionIndex points at the current link. executeNextAction runs,
 * cancels or skips the link at that index. completePrevAction then reads that link's result,
 * records faults, reports progress, adds its shares and advances the index. When the index reaches
 * the list size, the task ends its profile, turns an Incomplete result into Success and fires its
 * completion callbacks. The class also handles cancellation, inter-task locks, FIFO priority and a
 * static cache of AD connection specs keyed by machine name.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.LargeSharesVcAction;
import com.vmware.daas.cloneprep.common.CPCheckedRuntimeException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPRuntimeException;
import com.vmware.daas.cloneprep.common.callbacks.CallbackWithParam;
import com.vmware.daas.cloneprep.common.callbacks.EventNotification;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileBehavior;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileField;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry.ProfileLevel;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.progress.CloneProgressUpdateable;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler;
import com.vmware.daas.cloneprep.common.progress.ProgressReportHandler.CloneStatus;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclasses add their steps with addActionLink or addActionLinks and supply state with
 * setTaskState; most public accessors assert that this state exists, so setTaskState must come
 * first.
 */
public abstract class Task implements Profileable {
    /**
     * Callback that carries the task it reports on; every handler registered through
     * registerCompletionCallback is fired together by notifyCompletion.
     */
    public abstract static class TaskCompletionEventHandler
            extends CallbackWithParam<Task> {
        public TaskCompletionEventHandler(Task param) {
            super(param);
        }
    }
    /**
     * Fired when completePrevAction finishes the last action, or when it hits an unexpected
     * exception and forces the task to end.
     */
    EventNotification taskCompleteEventNotification = new EventNotification();

    /**
     * Links in execution order, indexed by TaskStateDo's nextActionIndex; the list only grows and
     * never stores null entries.
     */
    private final List<ActionLink> actionLinks = new ArrayList<ActionLink>();
    /**
     * Null until setTaskState; holds the action index, shares done, result and fault for this
     * task.
     */
    protected TaskStateDo taskState;
    /**
     * Monitor that guards mCancelPending and serialises overall-progress updates made for this
     * task.
     */
    protected Object mTaskLock = new Object();
    /**
     * Set by requestCancel and read under mTaskLock; once true, the next executeNextAction cancels
     * its link instead of running it.
     */
    protected boolean mCancelPending;
    protected final String requestId;
    //Stores the original request submitted by user.
    protected final Request request;

    /**
     * Created in the constructor with only the request id; setTaskState adds the task id and name,
     * and completePrevAction ends it once every action has run.
     */
    protected final ProfileEntry profile;

    private static final Logger logger = Logger.getLogger(Task.class);

    /// When this task is being executed, it acquires the lock mentioned in this field.
    private LockManager.InterTaskLock interTaskLock;

    /// A flag to record whether this task is inheriting the results of a duplicate task. If this flag is set, this task should not run.
    private boolean isInheritingResults = false;

    //A flag to keep a track of all the tasks that have failed(eventually, after lock-api throttling)
    private boolean failedDueToLocking = false;

    /// In case this task has a specified lock, this flag will keep track of this task had acquired a lock successfully or not.
    private volatile boolean lockOwner = false;

    /// It gives the priority that should be given to this task.
    /// If priority is not set anywhere, Workflow engine automatically updates it with a value in FIFO order.
        private long priority = -1;

    /**
     * The request must be non-null; its id is copied once so that getRequestId never reads the
     * request again, and the same id is passed to RequestId, which executeNextAction sets again
     * before each step.
     */
    protected Task(Request request) {
        Assert.notNull(request, "Request cannot be null");
        this.request = request;
        this.requestId = request.getRequestId();
        this.profile = createProfileEntry();
        if (logger.isDebugEnabled()) {
            logger.debug("Profile Entry created for task: " + getClass().getSimpleName()  + "  Request id = " + request.getRequestId());
        }

        /// Set the requestId in the RequestId object.
        RequestId.set(this.getRequestId());
    }

    private ProfileEntry createProfileEntry() {
        // The task id is not known yet at construction, so the entry starts with the request id
        // only.
        ProfileEntry pe = new ProfileEntry(ProfileLevel.TASK, ProfileBehavior.WAIT_ON_CREATE);

        pe.addProfileDetail(ProfileField.REQUEST_ID, this.requestId);
        return pe;
    }

    @Override
    public ProfileEntry getProfileEntry() {
        return this.profile;
    }

    protected void addActionLink(ActionLink link) {
        // This check runs only when a lock is already set; setInterTaskLock checks links added
        // earlier, so a complex action is rejected whichever call comes first.
        if (interTaskLock != null && link != null) {
            if (link.getAction() instanceof ComplexAction) {
                Assert.fail("InterTaskLock can only be set for simple action types. " + "Failed while setting lock on task: " + this.getClass() + " because of action: " + link.getAction().getClass());
            }
        }
        // Null links are dropped so every index below the list size maps to a real action.
        if (link != null) {
            this.actionLinks.add(link);
        } else {
            logger.info("No action link added as it is null");
        }
    }

    protected void addActionLinks(List<ActionLink> links) {
        Assert.notNull(links, "ActionLink list is null");

        // Nulls are collected out first and the rest appended in one call, keeping the relative
        // order of the given links.
        List<ActionLink> filteredLinks = new ArrayList<ActionLink>();
        for (ActionLink link : links) {
            if (link == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Detect a null ActionLink in task: " + this.getClass().getName() + ". Skipping it.");
                }
            } else {
                filteredLinks.add(link);
            }
        }
        this.actionLinks.addAll(filteredLinks);
    }

    /**
     * Precondition: state is set and the index is below the list size; once every action has run,
     * this asserts instead of returning a link.
     */
    protected ActionLink getNextActionLink() {
        Assert.notNull(taskState, "TaskState is not set yet");
        Assert.that(taskState.getNextActionIndex() < actionLinks.size(),
                "Next Action Index : " + taskState.getNextActionIndex() + " is bigger then the size of action link");
        return actionLinks.get(taskState.getNextActionIndex());
    }

    /**
     * Snapshot of the actions in link order, used by getTotalShares to recount shares.
     */
    protected Action[] getActions() {
        Action actions[] = new Action[actionLinks.size()];
        int i = 0;

        for (ActionLink link : actionLinks) {
            actions[i++] = link.getAction();
        }

        return actions;
    }

    /**
     * Besides storing the state, this tags the profile with the task id and, when present, the
     * task name.
     */
    protected void setTaskState(TaskStateDo taskState) {
        Assert.notNull(taskState, "Cannot set a null taskState");

        this.taskState = taskState;
        this.profile.addProfileDetail(ProfileField.TASK_ID, this.taskState.getTaskId());
        if (taskState.getTaskName() != null) {
            this.profile.addProfileDetail(ProfileField.TASK_NAME, taskState.getTaskName());
        }
    }

    /**
     * Reports RUNNING with 0 shares for a clone task, but only on the first action, only for a
     * registered request and only when this task is CloneProgressUpdateable.
     */
    private void registerCloneProgress() throws CPException {
        if (taskState.getNextActionIndex() != 0) {
            // This is called prior to updating of nextActionIndex
            // If the nextActionIndex is not 0, not the first time execute
            // There is no need to update the state.
            return;
        }

        if (!ProgressReportHandler.getInstance().isRegistered(this.getRequestId())) {
            return;
        }

        if (!(this instanceof CloneProgressUpdateable)) {
            return;
        }

        CloneProgressUpdateable clonePregress = (CloneProgressUpdateable)this;
        ProgressReportHandler.CloneStatus status = CloneStatus.RUNNING;
        ProgressReportHandler.getInstance().updateCloneProgress(this.getRequestId(),
            clonePregress.getCloneUUID(), 0, status, null);
    }

    /**
     * Maps the result of an action to the clone progress status.
     */
    private ProgressReportHandler.CloneStatus toProgressStatus(
        CompletionResult actionResult, boolean lastAction) throws CPException {

        // Example: Success on action 2 of 3 gives RUNNING, while Success when the index equals
        // size-1 gives SUCCEEDED; a result outside the four cases throws CPException.
        ProgressReportHandler.CloneStatus status = null;
        switch (actionResult) {
            case Incomplete:
                // Still in the middle of this task execution
                status = CloneStatus.RUNNING;
                break;
            case Canceled:
                status = CloneStatus.CANCELLED;
                break;
            case Failed:
                status = CloneStatus.FAILED;
                break;
            case Success:
                if (lastAction) {
                    // This is the last action, so the task succeeded.
                    status = CloneStatus.SUCCEEDED;
                } else {
                    status = CloneStatus.RUNNING;
                }
                break;
            default:
                throw new CPException("Invalid Result: " + actionResult);
        }

        return status;
    }
    
    /**
     * This method updates the state progress from the TaskState
     */
    public void updateStateProgress() {
        // Failures are logged rather than thrown, so the completion paths that call this keep
        // going.
        try {
            ProgressReportHandler.getInstance().updateStateProgress(this.getRequestId());
        } catch (CPException e) {
            logger.warn("Failed while updating the state progress for " + getLogString() + ":" + e.getMessage());
        }
    }

    private Action getActiveAction() {
        // Returns null when the index equals the list size, meaning every action has run.
        int nextActionIndex = this.taskState.getNextActionIndex();
        if (nextActionIndex == actionLinks.size()) {
            // There is no active action for task
            return null;
        }

        Action action = actionLinks.get(nextActionIndex).getAction();
        // For a nested multi-task action, this descends into the first subtask whose shares are
        // not all completed and returns that subtask's active action, recursively. Example: with
        // subtasks A (all done) and B (not), B's active action is returned; if all are done, null.
        if (action instanceof ExecuteMultipleTasksAction) {
            ExecuteMultipleTasksAction emta = (ExecuteMultipleTasksAction)action;
            Task[] tasks = emta.getTasks();
            for (Task task : tasks) {
                TaskStateDo tsd = task.getTaskState();
                if (!tsd.getAllSharesCompleted()) {
                    return task.getActiveAction();
                }
            }

            return null;
        }

        return action;
    }

    /**
     * This method updates the progress with the given number of shares
     * It is assumed that the class that extends this will take care of the logic
     * and after understanding the replication progress, will call this method.
     * @param incrementalSharesDone
     * @throws CPException
     */
    @SuppressWarnings("static-method")
    public void updateIncrementalProgress(int incrementalSharesDone) throws CPException {
        // Only ProgressUpdateable tasks that are not clone tasks report here; clone tasks report
        // per clone through updateProgress instead.
        if (!ProgressReportHandler.getInstance().isRegistered(this.getRequestId())) {
            return;
        }

        if (this instanceof ProgressUpdateable && !(this instanceof CloneProgressUpdateable)) {
            // Held on mTaskLock so these increments and the ones from updateProgress for the same
            // task do not interleave.
            synchronized(mTaskLock) {
                ProgressReportHandler.getInstance().updateOverallProgress(this.getRequestId(), incrementalSharesDone);
            }
        }
    }

    public void requestIncrementalProgress() throws CPException {
        if (!ProgressReportHandler.getInstance().isRegistered(this.getRequestId())) {
            return;
        }

        // Only a LargeSharesVcAction can be advanced incrementally; any other active action, or
        // none, makes this a no-op.
        Action action = getActiveAction();
        if (action == null || !(action instanceof LargeSharesVcAction)) {
            return;
        }

        LargeSharesVcAction largeSharesVcAction = (LargeSharesVcAction)action;
        largeSharesVcAction.advanceActionProgressIncrementally();
    }

    /**
     * Picks one of three routes: plain tasks refresh state progress, ProgressUpdateable non-clone
     * tasks add to overall progress, and clone tasks report per-clone status. It is called before
     * the index advances, so getNextActionLink and isCurrentActionLast still refer to the action
     * that just completed.
     */
    private void updateProgress() throws CPException {
        if (!ProgressReportHandler.getInstance().isRegistered(this.getRequestId())) {
            return;
        }

        if (!(this instanceof ProgressUpdateable)) {
            updateStateProgress();
            return;
        }

        // The amount reported is the completed action's getSharesLeft value.
        int sharesDone = getNextActionLink().getAction().getSharesLeft();
        if (!(this instanceof CloneProgressUpdateable)) {
            synchronized(mTaskLock) {
                /// This will update the progress published by
                /// provisioning apis of backend.
                ProgressReportHandler.getInstance().updateOverallProgress(this.getRequestId(), sharesDone);
            }

            return;
        }

        /// This is a clone request. so let us update the clone progress.
        CloneProgressUpdateable clonePregress = (CloneProgressUpdateable)this;
        // The status comes from the action's result and whether it is the last action, and the
        // action's exception is sent with it (null on success).
        ProgressReportHandler.CloneStatus status = toProgressStatus(
            getNextActionLink().getActionResult(),
            isCurrentActionLast());
        ProgressReportHandler.getInstance().updateCloneProgress(this.getRequestId(),
            clonePregress.getCloneUUID(), sharesDone, status,
            getNextActionLink().getAction().getException());
    }

    /**
     * Makes three choices: cancel when cancellation is pending or already recorded; skip but still
     * notify when the task has failed; otherwise run the pre-action and the action, but only when
     * the link says it can execute.
     */
    public void executeNextAction() {
        /// Set the requestId in the RequestId object.
        RequestId.set(this.getRequestId());

        ActionLink actionLink = getNextActionLink();
        try {

            /// If the task id is not set for the action. Then set it up from the task.
            ProfileEntry actionEntry = actionLink.getAction().getProfileEntry();
            // An id already set on the action's profile is kept; only a missing one is filled from
            // this task.
            if (actionEntry.getProfileDetail(ProfileField.TASK_ID) == null) {
                actionEntry.addProfileDetail(ProfileField.TASK_ID, this.getTaskId());
            }

            if (getIsCancelPending() || getTaskState().getCanceled()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cancelling " + actionLink.getLogString());
                }
                // Avoids setting Canceled again when the state already records it.
                if (!getTaskState().getCanceled()) {
                    taskState.setResult(CompletionResult.Canceled);
                }
                actionLink.cancel();
            } else if (getTaskState().getFailed()) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipping " + actionLink.getAction().getClass().getSimpleName() + " as " + this.getLogString() + " has failed.");
                }

                // Find a better way to inform upper layer.
                actionLink.notifyTaskReady();
            } else {
                if (actionLink.canExecuteAction()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(actionLink.getLogString() + " is being executed.");
                    }
                    actionLink.executePreAction();
                    actionLink.execute();
                }
            }

            try {
                // Runs after the action starts but before the index moves, so only the first step
                // registers the clone as RUNNING.
                registerCloneProgress();
            } catch(CPException e) {
                logger.warn("Unable to register clone progress " + actionLink.getLogString() + ":" + e.getMessage());
            }
        } catch (Exception ex) {
            // This is the catch all for any exception happens during preparing or
            // executing this action, it makes sure an action will be marked executed
            // with a failure result and its associated exception is set
            // This is to make sure in such cases, task is not get stuck.
            CPException cpEx;
            // Runtime CP errors are wrapped with their cause, checked CPExceptions pass through,
            // and any other exception is wrapped as an unknown error, so setResult always gets a
            // CPException.
            if (ex instanceof CPRuntimeException) {
                // Base the exception of CPCheckedExceptionRuntime
                cpEx = new CPCheckedRuntimeException("Runtime error: " + ex.getMessage(), (CPRuntimeException)ex);
            } else if (ex instanceof CPException) {
                cpEx = (CPException)ex;

            } else {
                cpEx = new CPException("Unknown error", ex);
            }

            logger.error("Unexpected error executing " + actionLink.getLogString() + ": " + ex.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Unexpected error executing " + actionLink.getLogString(), ex);
            }
            actionLink.getAction().setResult(CompletionResult.Failed, cpEx);
            actionLink.notifyTaskReady();
        }

        /// reset the request id
        RequestId.set(null);
    }

    /**
     * inheritAction is passed on to the post action; from inheritResults it is the duplicate
     * task's action at the same position, otherwise whatever the caller supplies.
     */
    public void completePrevAction(Action inheritAction) {
        ActionLink actionLink = getNextActionLink();
        try {
            Action action = actionLink.getAction();
            CompletionResult result = actionLink.getActionResult();

            // Incomplete and Canceled results are only logged; they still advance the index below
            // like any other result.
            switch (result) {
            case Incomplete:
                if (logger.isDebugEnabled()) {
                    logger.debug("Skipped incomplete " + action.getLogString());
                }
                break;

            case Canceled:
                if (logger.isDebugEnabled()) {
                    logger.debug(action.getLogString() + " cancelled.");
                }
                break;

            case Failed:
                // Ensures a non-null exception so that setFault and the toString in the log below
                // always have an object.
                if (action.getException() == null) {
                    logger.error("Missing exception object for: " + action.getLogString());
                    action.setResult(result, new CPException("Action failed but exception is null."));
                }
                setFault(action.getException());

                logger.error(action.getLogString() + " failed at index=" + getTaskState().getFailedActionIndex()
                        + " with " + action.getException().toString());
                break;

            case Success:
            {
                if (logger.isDebugEnabled()) {
                    logger.debug(action.getLogString() + " succeeded.");
                }

                try {
                    // A failing post action turns a successful step into a task fault, while the
                    // action's own Success result is left as it is.
                    actionLink.executePostAction(inheritAction);
                } catch (CPException e) {
                    setFault(e);

                    logger.error("Failed while executing the post action for " + action.getLogString()
                            + " at index=" + getTaskState().getFailedActionIndex() + " with " + e.toString());
                }
                break;
            }

            default:
            {
                setFault(new CPException("Unexpected action result: " + result
                        + " for " + action.getClass().getSimpleName()));
                logger.error("Got unexpected action result: " + result
                        + " for " + action.getLogString() + " at index="
                        + getTaskState().getFailedActionIndex());
                break;
            }
            }

            try {
                // Runs before the index increments because updateProgress reads the current link.
                updateProgress();
            } catch(CPException e) {
                // Progress update is a non-critical activity, do not want to
                // propagate failure outside of this point
                logger.warn("Failed while updating the progress for " + action.getLogString() + ":" + e.getMessage());
            }

            // Shares are added whatever the result; for example, a failed action worth 5 shares
            // still raises sharesDone by 5.
            taskState.setSharesDone(taskState.getSharesDone() + actionLink.getAction().getShares());
            taskState.incrementActionIndex();

            if (getAllActionsExecuted()) {
                profile.end();

                if (ProfileEntry.isEnabled() && logger.isDebugEnabled()) {
                    logger.debug(profile.getProfile());
                }

                // Only an Incomplete result is promoted; a result set earlier, such as Canceled
                // from executeNextAction, stays.
                if (taskState.getResult() == CompletionResult.Incomplete) {
                    taskState.setResult(CompletionResult.Success);

                    updateStateProgress();
                }

                notifyCompletion();
            }
        } catch (Exception ex) {
            // This is the catch all for any exception happens during preparing or
            // executing this action, it makes sure an action will be marked executed
            // with a failure result and its associated exception is set
            // This is to make sure in such cases, task is not get stuck.
            CPException cpEx;
            if (ex instanceof CPRuntimeException) {
                // Base the exception of CPCheckedExceptionRuntime
                cpEx = new CPCheckedRuntimeException("Runtime error in completePrevAction:" + ex.getMessage(), (CPRuntimeException)ex);
            } else if (ex instanceof CPException) {
                cpEx = (CPException)ex;
            } else {
                cpEx = new CPException("Unknown error in completePrevAction", ex);
            }

            // Any unexpected error becomes the task fault, and the task is then forced to the end
            // so completion callbacks still fire even though later actions never ran.
            setFault(cpEx);
            updateStateProgress();

            logger.error("Unexpected error in completePrevAction "+ actionLink.getLogString() +
                    " at index=" + getTaskState().getFailedActionIndex() + " : " + ex.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug("Unexpected error in completePrevAction "+ actionLink.getLogString(), ex);
            }

            logger.warn("Marking all action for " + getLogString() + " as executed.");
            // Jumps the index to the list size without completing the remaining links, so their
            // shares are never added to sharesDone.
            markAllActionsExecuted();

            notifyCompletion();
        }
    }

    public void inheritResults(Task completedTask) {
        // Walks the duplicate task's links in order, copies each result and exception onto this
        // task's action at the current index, then completes it; this task must have at least as
        // many remaining links, or getNextActionLink asserts.
        for (ActionLink completedLink : completedTask.actionLinks) {
            ActionLink currentLink = this.getNextActionLink();

            currentLink.getAction().setResult(completedLink.getAction().getResult(), completedLink.getAction().getException());
            completePrevAction(completedLink.getAction());

            // A null endpoint means no action remains, so the final inherited step logs the
            // outcome and ends the profile.
            if (this.hasNextAction() == null) {

                logger.info("Finished " + this.getLogString() + ". Task state: " + this.getResult());
                this.getProfileEntry().end();
            }
        }
    }

    /**
     * Register a callback to the notifyCompletion() function of the
     *        concrete implementation. There can be multiple handlers.
     * @param callback
     */
    public void registerCompletionCallback(TaskCompletionEventHandler callback) {
        taskCompleteEventNotification.addNotification(callback);
    }

    protected void notifyCompletion() {
        // Calls every registered handler through EventNotification.
        taskCompleteEventNotification.onEvent();
    }

    public TaskStateDo checkTaskState() {
        TaskStateDo taskState = getTaskState();
        Assert.notNull(taskState, "Task state is null");
        return taskState;
    }

    /**
     * Returns the endpoint of the next action, or null once every action has run; inheritResults
     * treats null as finished.
     */
    public ServiceEndPoint hasNextAction() {
        checkTaskInit();

        ServiceEndPoint srvEndPoint = null;

        TaskStateDo taskState = checkTaskState();
        if (taskState != null && (taskState.getNextActionIndex() < actionLinks.size())) {
            srvEndPoint = actionLinks.get(taskState.getNextActionIndex()).getAction().getServiceEndPoint();
        }

        return srvEndPoint;
    }

    public void requestCancel() {
        // Sets the pending flag under the lock, even when it was already set, and forwards
        // cancellation at once to each ComplexAction link; simple actions are cancelled when
        // executeNextAction next reaches them.
        checkTaskInit();

        synchronized (mTaskLock) {
            if (mCancelPending) {
                logger.warn("Task has already been canceled.");
            }

            mCancelPending = true;
            int index = 0;

            for(; index < actionLinks.size(); ++index) {
                Action action = actionLinks.get(index).getAction();
                if (!(action instanceof ComplexAction)) continue;
                ComplexAction complexAction = (ComplexAction)action;
                complexAction.requestCancel();
            }
        }
    }

    protected boolean getIsCancelPending() {
        synchronized (mTaskLock) {
            return mCancelPending;
        }
    }

    protected void checkTaskInit() {
        // Asserts that the link list and state exist and that the index is below
        // Integer.MAX_VALUE.
        Assert.that(actionLinks != null && getTaskState() != null && getTaskState().getNextActionIndex() < Integer.MAX_VALUE,
                "Task has not been initialized.");
    }

    public String getTaskId() {
        checkTaskInit();
        TaskStateDo taskState = checkTaskState();
        // Task id and request id must agree: a task id must be present unless both it and the
        // request id are null.
        Assert.that(null != taskState.getTaskId() || (null == this.getRequestId() && null == taskState.getTaskId()),
            "Task id is null although the request has been persisted, or vice versa.");

        return taskState.getTaskId();
    }

    public String getRequestId() {
        return this.requestId;
    }

    public Request getRequest() {
        return this.request;
    }

    public int getTotalShares() {
        checkTaskInit();
        TaskStateDo taskState = checkTaskState();
        // The stored total must already be non-zero before the recount below.
        Assert.that(0 != taskState.getTotalShares(), "Total number of shares has not been initialized");

        // We update the task share counts every time in case of optimization.
        // The optimization may merge multiple actions into one which will update
        // the shares, but not the taskState as it does not have direct access to it.
        int totalShares = Util.getTotalShares(getActions());
        // The stored total is only ever raised. Example: stored 10 and the actions now sum to 12,
        // so 12 is stored and returned; if they sum to 8, 10 stays stored but 8 is returned.
        if (totalShares > taskState.getTotalShares()) {
            taskState.setTotalShares(totalShares);
        }

        return totalShares;
    }

    public int getSharesDone() {
        checkTaskInit();
        TaskStateDo taskState = checkTaskState();
        return taskState.getSharesDone();
    }

    public CompletionResult getResult() {
        checkTaskInit();
        TaskStateDo taskState = checkTaskState();
        return taskState.getResult();
    }

    public TaskStateDo getTaskState() {
        return this.taskState;
    }

    public boolean getAllActionsExecuted() {
        TaskStateDo taskState = checkTaskState();

        // Valid indices run from 0 to the list size inclusive; equality with the size means
        // finished.
        Assert.that(taskState.getNextActionIndex() <= actionLinks.size(),
            "Invalid Action index");

        return taskState.getNextActionIndex() == actionLinks.size();
    }

    public void markAllActionsExecuted() {
        TaskStateDo taskState = checkTaskState();

        taskState.setNextActionIndex(actionLinks.size());
    }

    public boolean isCurrentActionFirst() {
        return (taskState.getNextActionIndex() == 0);
    }

    public boolean isCurrentActionLast() {
        // With an empty link list the target is -1, so this never returns true.
        return (taskState.getNextActionIndex() == actionLinks.size()-1);
    }

    public CPException getFault() {
        TaskStateDo taskState = checkTaskState();
        return taskState.getFault();
    }

    public void setFault(CPException value) {
        TaskStateDo taskState = checkTaskState();
        taskState.setFault(value);
    }

    public boolean isThrottleable() {
        // Default is not throttleable; subclasses may override it.
        return false;
    }
    protected boolean isLockingRequired() {
        // Locking applies exactly when a lock has been set.
        return  this.interTaskLock != null;
    }

    public LockManager.InterTaskLock getInterTaskLock() {
        return interTaskLock;
    }

    public final void setInterTaskLock(LockManager.InterTaskLock interTaskLock) {
        // The lock's taskClz must be this exact runtime class, so a subclass cannot use a lock
        // declared for its parent; a null lock fails here on field access.
        if (this.getClass() != interTaskLock.taskClz) {
            Assert.fail("InterTaskLock " + interTaskLock + " cannot be set on task: " + this.getClass());
        }
        // The listed task classes accept only ImageLink locks and skip the complex-action check
        // below; every other class must not take an ImageLink lock and must have only simple
        // action links.
        if (this.getClass() == PrimeInternalVmsWrapperTask.class
                || this.getClass() == UnprimeInternalVmsTask.class
                || this.getClass() == SweepReplicaVmTask.class
                || this.getClass() == SweepParentVmTask.class
                || this.getClass() == SweepInternalTemplateVmTask.class
                || this.getClass() == ForceSweepParentVmTask.class
                || this.getClass() == RecoverParentTemplateTask.class
                || this.getClass() == ForceRecoverParentTemplateTask.class
                || this.getClass() == InternalVmLookupTask.class
                || this.getClass() == CreateSingleCloneWrapperTask.class
                || this.getClass() == ResyncSingleCloneWrapperTask.class)
        {
            //IT locks can be set only if it is ImageLink lock
            if (interTaskLock.isImageLinkLock()) {
                this.interTaskLock = interTaskLock;
                return;
            }
            Assert.fail("InterTaskLock should only be set for simple action types. " + "Failed while setting lock"
                    + interTaskLock + " on task: " + this.getClass());
        }
        else if (interTaskLock.isImageLinkLock()) {
            Assert.fail(interTaskLock + " cannot be set for " +  this.getClass());
        }
        for (ActionLink aLink : actionLinks) {
            if (aLink.getAction() instanceof ComplexAction) {
                Assert.fail("InterTaskLock can only be set for simple action types. " + "Failed while setting lock on task: " + this.getClass() + " because of action: " + aLink.getAction().getClass());
            }
        }
        this.interTaskLock = interTaskLock;
    }

    public boolean isInheritingResults() {
        return this.isInheritingResults;
    }

    public void setInheritResults() {
        this.isInheritingResults = true;
    }

    public boolean isLockOwner() {
        return lockOwner;
    }

    /**
     * Volatile because lock ownership is written and read without mTaskLock.
     */
    public void setLockOwner(boolean lockOwner) {
        this.lockOwner = lockOwner;
    }

    public boolean isFailedDueToLocking() {
        return failedDueToLocking;
    }

    public void setFailedDueToLocking() {
        this.failedDueToLocking = true;
    }

    /**
     * Guards addAdditionalLockCombinations so the hook runs at most once per task.
     */
    boolean additionalLocksAdded = false;

    /// Add any locks required by the actions of this task.
    /// This is a lazy evaluated method. The default implementation does nothing.
    protected void addAdditionalLockCombinations() {
    }

    protected void checkAndAddAdditionalLockCombinations() {
        // Cancelled or failed tasks add no extra locks; getTaskId in the log asserts that the task
        // is initialised.
        if (this.getIsCancelPending() || this.getTaskState().getCanceled() || this.getTaskState().getFailed()) {
            logger.info("Task: " + this.getTaskId() + " is cancelled or has failed." + "No additional lock combo will be added.");
            return;
        }

        /// Only add the additional locks once.
        if (additionalLocksAdded == false) {
            this.addAdditionalLockCombinations();
            // The flag is set only after the hook returns, so if the hook throws, the next call
            // tries again.
            additionalLocksAdded = true;
        }
    }

    /// Priority
    final void setPriority() throws CPException {
        // Only the sentinel -1 is replaced, so repeated calls keep the first sequence number taken
        // from the engine.
        if(priority == -1) {
            priority = WorkflowEngine.getInstance().getNextSequenceNumber();
        }
    }

    public final long getPriority() {
        return priority;
    }

    private String logString;

    public String getLogString() {
        // Built once and cached; the task id and priority are fixed at first use, so a call before
        // setPriority keeps -1 in the string, and a call before setTaskState fails on getTaskId's
        // assertion.
        if (this.logString == null) {

            StringBuilder msg = new StringBuilder();
            msg.append("Task=[").append(this.getClass().getSimpleName()).append(":").append(getTaskId()).append(":").append(getPriority()).append("]");
            msg.append(", requestId=").append(getRequestId());

            this.logString = msg.toString();
        }

        return this.logString;
    }
    
    // Cache of AD connection specs, keyed by machine name
    private static Map<String, AdConfig.AdConnectionSpec> cachedAdSpec = new ConcurrentHashMap<>();
    public static void addAdConnectionSpec(String machineName, AdConfig.AdConnectionSpec adSpec) {
        // Null names or specs are ignored, since ConcurrentHashMap rejects null keys and values.
        if (machineName != null && adSpec != null) {
            cachedAdSpec.put(machineName, adSpec);
        }
    }
    //This method is only for integration testing 
    public static AdConfig.AdConnectionSpec getAdConnectionSpecforIT(String machineName) {
        // A null name returns null rather than letting ConcurrentHashMap.get throw.
        if (machineName != null) {
            return cachedAdSpec.get(machineName);
        }
        return null;
    }
    public static void removeAdConnectionSpec(String machineName) {
        // A null name is ignored for the same reason, since ConcurrentHashMap.remove throws on a
        // null key.
        if (machineName != null) {
            cachedAdSpec.remove(machineName);
        }
    }
}
