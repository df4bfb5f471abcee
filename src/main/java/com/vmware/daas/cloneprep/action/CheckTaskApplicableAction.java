/*
 * Template for actions that decide whether their parent task should run. The subclass's verdict
 * becomes a success result, a cancel request on the parent task, or a failed result carrying the
 * exception the subclass stored. Because execute is final, every subclass gets the same mapping
 * and the same closing notifyTaskReady call.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public abstract class CheckTaskApplicableAction extends Action {

    private static final Logger logger = Logger.getLogger(CheckTaskApplicableAction.class);

    // exception is set by the child class in case the task applicability check failed
    private com.vmware.daas.cloneprep.common.CPException exception;

    protected enum TaskApplicability {
        PROCEED,
        CANCEL,
        FAIL
    }

    /**
     * child class implement the specific check task applicable logic
     */
    protected abstract TaskApplicability checkTaskApplicable();

    protected CheckTaskApplicableAction(Task parentTask) {
        super(parentTask);
    }

    /**
     * Must be called before checkTaskApplicable returns FAIL; otherwise the assertion in execute
     * fails.
     */
    protected void setException(CPException exception) {
        this.exception = exception;
    }

    @Override
    public final void execute(ActionInParam actionParams) throws CPException {
        TaskApplicability taskApplicability = checkTaskApplicable();
        switch (taskApplicability) {
            case PROCEED:
                setSuccessResult();
                break;
            case CANCEL:
                getParentTask().requestCancel();
                break;
            case FAIL:
                Assert.notNull(exception, "exception must be set for " + TaskApplicability.FAIL.name());
                setFailedResult(exception);
                break;
        }

        // Runs for all three outcomes, including cancel, so the task is always told it is ready
        // once the check returns.
        notifyTaskReady();
    }
}
