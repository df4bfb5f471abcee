package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Base class that is inherited by all VcAction classes which have a large number of shares.
 * This base class implements a synchronous progress update function that all derived classes can call
 */
public abstract class LargeSharesVcAction extends VcAction {

    private static final Logger logger = Logger.getLogger(LargeSharesVcAction.class);

    /**
     * Memorize the action execution start time for progress update
     */
    protected long startTime = 0;

    // Memorize the last update progress time
    private long lastUpdateTime;

    private int totalSharesCompleted;

    // Each action should progress its parent task at the progress interval
    private final static int progressUpdateInterval = 5;

    /**
     * Kept so that progress can be pushed to the parent task directly.
     */
    private final Task parentTask;

    public LargeSharesVcAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);
        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");
    }

    /**
     * Incrementally advance the action progress, so that we have a visible progress movement at UI.
     *
     * One share corresponds to one second since the execution start. Once the action has run longer
     * than its number of shares, the progress is no longer advanced.
     */
    public void advanceActionProgressIncrementally() throws CPException {
        long currTime = System.currentTimeMillis();

        // We only update progress when action does not take too long to complete
        if (TimeUnit.MILLISECONDS.toSeconds(currTime - this.startTime) < mSharesNum) {
            // Whole seconds since the last update; fractions are truncated.
            int sharesCompleted = (int) TimeUnit.MILLISECONDS.toSeconds(currTime - this.lastUpdateTime);

            // Check if the updating interval reaches the progress update interval
            if (sharesCompleted > progressUpdateInterval) {
                parentTask.updateIncrementalProgress(sharesCompleted);

                // The total tracks the time from the start to the last update, so it stays below
                // mSharesNum.
                this.totalSharesCompleted += sharesCompleted;
                setSharesDone(this.totalSharesCompleted);
                this.lastUpdateTime = currTime;
                logger.debug("Advance the shares done incrementally: {}/{} for task: {}",
                    new Object[]{Integer.valueOf(totalSharesCompleted), Integer.valueOf(getShares()),
                    parentTask.getTaskId()});
            }

        }
    }

    /**
     * Save action execution time to advance the action progress incrementally
     */
    protected void markExecutionStartTime() {
        startTime = System.currentTimeMillis();
        // Resets the interval baseline; totalSharesCompleted is not reset here.
        lastUpdateTime = this.startTime;
    }
}
