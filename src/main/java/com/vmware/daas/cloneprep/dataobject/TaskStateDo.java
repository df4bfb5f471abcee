/*
 * Holds the progress and outcome of one task: its position in an action sequence, a count of
 * shares done out of a total, a completion result, an optional fault and a last-update time. The
 * share and result setters guard their input with Assert.that, so shares done only grow up to the
 * total and the result follows the transitions setResult allows. Recording a fault goes through
 * setResult, which also records the action index where the failure happened.
 */
package com.vmware.daas.cloneprep.dataobject;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class TaskStateDo extends DataObject implements Cloneable {
    private final static int MAX_FAULT_MESSAGE_LENGTH = 2048;

    /**
     * Every task starts Incomplete; after Failed, setResult permits only CleanupFailed or
     * CleanupSucceeded, and after CleanupFailed either cleanup result again.
     */
    public enum CompletionResult {
        Incomplete,
        Success,
        Canceled,
        Failed,
        CleanupFailed,
        CleanupSucceeded
    };

    private static final Logger logger = Logger.getLogger(TaskStateDo.class);

    public static final int MAX_ACTION_INDEX = Integer.MAX_VALUE;
    public static final int MAX_SHARES = Integer.MAX_VALUE;
    public static final int MIN_SHARES = 0;

    private final String taskId;
    private String taskName;
    /**
     * Index of the next action to run; setResult copies it into failedActionIndex when the task
     * fails.
     */
    private int nextActionIndex = 0;
    private volatile int totalShares = 0;
    private int mSharesDone = 0;
    private CompletionResult completionResult = CompletionResult.Incomplete;
    private Date lastUpdateTime = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).getTime();
    protected int failedActionIndex;
    private CPException fault;

    protected TaskStateDo(String taskId) {
        this.taskId = taskId;
        // Passes the checks because shares done and total shares are both still 0; setTotalShares
        // must raise the total before any positive shares done can be set.
        setSharesDone(0);
    }

    protected TaskStateDo(String taskId, String taskName) {
        this.taskId = taskId;
        this.taskName = taskName;
        setSharesDone(0);
    }

    @Override
    public DataObjectLockOrdinal getLockOrdinal() {
        return DataObjectLockOrdinal.TaskStateDo;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public int getNextActionIndex() {
        return nextActionIndex;
    }

    public void setNextActionIndex(int index) {
        nextActionIndex = index;
    }

    public void incrementActionIndex() {
        nextActionIndex++;
    }

    public int getTotalShares() {
        return totalShares;
    }

    public void setTotalShares(int value) {
        Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
        Assert.that(value <= MAX_SHARES, "Invalid total shares value.");
        totalShares = value;
    }

    public int getSharesDone() {
        return mSharesDone;
    }

    /**
     * Shares done may not decrease or exceed the current total; with a total of 10 and 4 done, 7
     * is accepted and logs 3 newly completed, while 3 or 11 fail the assertions.
     */
    public void setSharesDone(int value) {
        Assert.that(value >= mSharesDone, "Invalid shares specified.");
        Assert.that(value <= getTotalShares(), "SharesDone cannot be more than the TotalShares");
        Assert.that(value >= MIN_SHARES, "Invalid shares specified.");
        Assert.that(value <= MAX_SHARES, "Invalid shares specified.");

        if (logger.isDebugEnabled()) {
            // The delta is taken before mSharesDone is overwritten, and the string is built only
            // when debug logging is on.
            String msg = String.format("Completed %d shares for task %s. Total completed: %d, Total Shares: %d",
                                       value - mSharesDone,
                                       taskId,
                                       value,
                                       totalShares);
            logger.debug(msg);
        }

        mSharesDone = value;
    }

    public boolean getAllSharesCompleted() {
        // True for a new task, since both counts start at 0.
        return getSharesDone() == getTotalShares();
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date value) {
        lastUpdateTime = value;
    }

    public CompletionResult getResult() {
        return completionResult;
    }

    public void setResult(CompletionResult value) {
        // Incomplete may move to any result, itself included; Success, Canceled and
        // CleanupSucceeded accept no further change.
        Assert.that(getIncomplete()
                        || (getFailed() && (value == CompletionResult.CleanupFailed || value == CompletionResult.CleanupSucceeded))
                        || (getCleanupFailed() && value == CompletionResult.CleanupSucceeded)
                        || (getCleanupFailed() && value == CompletionResult.CleanupFailed),
                        "Invalid task state change attempted.");

        completionResult = value;

        // completionResult already holds the new value here; with nextActionIndex at 3, a failing
        // task records 3 as failedActionIndex.
        if (getFailed()) {
            setFailedActionIndex(getNextActionIndex());
        }
    }

    public boolean getFailed() {
        return getResult() == CompletionResult.Failed;
    }

    public boolean getCanceled() {
        return getResult() == CompletionResult.Canceled;
    }

    public boolean getCompleted() {
        return getResult() == CompletionResult.Success;
    }

    public boolean getCleanupFailed() {
        return getResult() == CompletionResult.CleanupFailed;
    }

    public boolean getIncomplete() {
        return getResult() == CompletionResult.Incomplete;
    }

    public int getFailedActionIndex() {
        return failedActionIndex;
    }

    public void setFailedActionIndex(int value) {
        failedActionIndex = value;
    }

    @Override
    public abstract TaskStateDo clone();

    public CPException getFault() {
        return fault;
    }

    public void setFault(CPException fault) {
        // The Failed result is set before the fault is stored, and setResult's assertion accepts
        // Failed only while the task is still Incomplete.
        setResult(CompletionResult.Failed);
        this.fault = fault;
    }
}
