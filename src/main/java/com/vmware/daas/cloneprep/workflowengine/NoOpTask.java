/*
 * Holds a single no-op action, built either as a plain no-op or as an optional one carrying a
 * given number of progress shares, and takes the task state's total shares from that action.
 * resetActionShares drops the action back to one share and recomputes the total.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;

import java.util.UUID;

public class NoOpTask extends Task implements ProgressUpdateable {
    public NoOpTask (Request request) throws CPException {
        super(request);
        this.addActionLink(NoOpAction.constructSimpleNoOpAction(this));
        TaskStateDo taskDo =  new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Like the first constructor, but the link comes from constructOptionalNoOpAction with
     * placeholderShares, so the progress total starts from whatever those shares contribute.
     */
    public NoOpTask (Request request, int placeholderShares) throws CPException {
        super(request);

        ActionLink actionLink = NoOpAction.constructOptionalNoOpAction(this, placeholderShares);
        this.addActionLink(actionLink);

        TaskStateDo taskDo =  new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        this.setTaskState(taskDo);
    }

    /**
     * Reads the action through getNextActionLink, so it relies on the no-op link still being next.
     * The total is recomputed right after, so progress matches the new count of one share.
     */
    public void resetActionShares() {
    	Action noOpAction = this.getNextActionLink().getAction();
    	Assert.that(noOpAction != null, "NoOpAction for the NoOpTask is missing");
    	noOpAction.mSharesNum = 1;
    	this.getTaskState().setTotalShares(Util.getTotalShares(this.getActions()));
    }
}
