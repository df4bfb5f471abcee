/*
 * Turns one VM into a fork parent through the VC subsystem as a single step. The constructor fixes
 * the VM name and a share count of 5. execute validates the ExecuteParam, refuses a canceled
 * action, and hands the name, the moId and the inherited callback to enableForkParent, which
 * reports the outcome. handleVcResult is overridden so that no VC result leads to a retry.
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

public class EnableForkParentAction extends VcAction {

    private static final Logger logger = Logger.getLogger(EnableForkParentAction.class);

    /**
     * Name passed to the VC subsystem alongside the moId and also used in debug logs; the
     * constructor asserts it is not empty.
     */
    private String vmName;

    public static class ExecuteParam implements ActionInParam {

        private String vmMoId;

        public String getVmMoId() {
            return vmMoId;
        }

        public ExecuteParam(String vmMoId) {
            // Rejects both null and empty IDs, so the getter never returns an empty value for an
            // instance built here.
            Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId is required.", new Object[0]);
            this.vmMoId = vmMoId;
        }
    }

    public EnableForkParentAction(Task parentTask, IVcSubsystem vcSubsystem, String vmName,
            String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);

        Assert.notNull(vcSubsystem, "VC subsystem is null.");
        Assert.that(StringUtils.isNotEmpty(vmName), "Null param: vmName", new Object[0]);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new EnableForkParentAction for Task " + parentTask);
        }

        this.mSharesNum = 5;
        this.vmName = vmName;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        Assert.notNull(actionParams, "Null parameter passed");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams.getClass().getName(), new Object[0]);
        ExecuteParam param = (EnableForkParentAction.ExecuteParam)actionParams;
        Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Need a source moId for the clone.", new Object[0]);
        // Executing after cancellation is treated as an error and stops before the VC call is
        // made.
        Assert.that(this.getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.", new Object[0]);

        if (logger.isDebugEnabled()) {
            logger.debug("Enabling forkParent for " + this.vmName);
        }

        // The outcome is reported through vcCallback rather than returned from execute.
        mVcSubsystem.enableForkParent(this.vmName, param.getVmMoId(), vcCallback);
     }

    @Override
    protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
        // Never retry, whatever the result.
        retryOperation.retry = false;
    }
}
