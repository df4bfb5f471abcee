package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPCbrcWarningException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * An action to enable CBRC for a single VM
 */
public class EnableCBRCAction extends LargeSharesVcAction {

    /**
     * Callback for Enable CBRC task. A CBRC warning for a VM in invalid state, or for a VM that was not found
     * (unless the replica should fail in that case), is treated as success; any other CBRC warning is an error.
     */
    public class EnableCBRCCallback extends VcCompletionCallback {

        protected EnableCBRCCallback(VcAction vcAction) {
            super(vcAction);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            try {
                if (result instanceof CPCbrcWarningException) {

                    CPCbrcWarningException cbrcException = (CPCbrcWarningException) result;

                    // An invalid state is always ignored. A MoNotFound is ignored only when
                    // failReplicaOnCbrcMonf is false. Both cases set replicaMONF, so isReplicaMONF
                    // also reports invalid states.
                    if ((cbrcException.isMoNotFound() && !failReplicaOnCbrcMonf) ||
                               cbrcException.isInvalidState()) {
                        replicaMONF = true; // Record the MoNotFound of replica

                        // Mark the task as Success since this error is ignored.
                        status = VcTaskStatus.Success;
                        result = null;
                    } else {
                       // Any other CBRC warning fails the action and carries the exception as the
                       // result.
                       status = VcTaskStatus.Error;
                       result = cbrcException;
                    }
                }
            } catch (Exception e) {
                // The finally block still calls super.invoke, so the action completes even if this
                // handling throws.
                logger.warn("Exception encountered during callback handling", e);
            } finally {

                // mark the action progress to complete.
                super.invoke(status, result);
            }
        }
    }

    /**
     * Input parameter
     */
    public static class ExecuteParam implements ActionInParam {

        private final String vmMoId;

        public ExecuteParam(String vmMoId) {
            Assert.notNull(vmMoId, "NULL vm passed.");
            this.vmMoId = vmMoId;
        }

        public String getVmMoId() {
            return this.vmMoId;
        }
    }

    private static final Logger logger = Logger.getLogger(EnableCBRCAction.class);

    // Flag is true when the replica was not found or was in an invalid state.
    private boolean replicaMONF = false;

    // if CBRC task failed with MO not found. We should fail the replica parent task.
    private boolean failReplicaOnCbrcMonf = false;

    /*
     * Typical time in seconds taken by enable CBRC (10 min).
     */
    private final static int typicalWaitTime = 600;

    /**
     * failReplicaOnCbrcMonf decides whether a replica MoNotFound fails the action or is treated as
     * success.
     */
    public EnableCBRCAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid, boolean failReplicaOnCbrcMonf) {
        super(parentTask, vcSubsystem, rpMoid);
        Assert.notNull(vcSubsystem, "VC subsystem is null.");
        this.vcCallback = new EnableCBRCCallback(this);
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new EnableCBRCAction for Task " + parentTask);
        }
        this.failReplicaOnCbrcMonf = failReplicaOnCbrcMonf;

        // Update the action shares number
        this.mSharesNum = 500;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName(), new Object[0]);

        ExecuteParam inParam = (ExecuteParam) actionParams;
        String vmMoId = inParam.getVmMoId();
        Assert.notNull(vmMoId, "vmMoId is null");

        // Save the task start time
        markExecutionStartTime();

        mVcSubsystem.enableCbrcOnVm(vmMoId, vcCallback);
    }

    /**
     * Nothing here clears the flag once the callback has set it.
     */
    public boolean isReplicaMONF() {
        return replicaMONF;
    }
}
