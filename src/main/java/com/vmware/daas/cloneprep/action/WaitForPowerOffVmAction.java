/*
 * Waits for a VM to power off by calling the subsystem's waitForPowerOff instead of polling.
 * execute records the VM id and reports success at once if the VM is already off; otherwise it
 * hands the VM, the inner callback and the timeout to waitForPowerOff. Reports from execute, and
 * whatever arrives through the callback, pass through WaitForPowerOffVmCallback, which logs them
 * and turns a timeout into a CPException before the base callback runs.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * Action that monitors a vm until it is powered off.
 */
public class WaitForPowerOffVmAction extends VcAction {

    private static final Logger logger = Logger.getLogger(WaitForPowerOffVmAction.class);

    /**
     * Set by execute, not by the constructor. The callback reads it for its log lines and timeout
     * message, so it must be set before waitForPowerOff can report.
     */
    protected String vmMoId;

    protected final VcConstants.VM_TYPE vmType;
    protected final Task parentTask;
    protected final int powerOffTimeout;

    public static class ExecuteParam implements ActionInParam {
        private String vmMoId;

        public ExecuteParam(String vmMoId) {
            this.vmMoId = vmMoId;
        }

        public String getVmMoId() {
            return vmMoId;
        }
    }

    /**
     * Non-static so it can read the enclosing action's vmType, vmMoId and powerOffTimeout at the
     * moment it is invoked.
     */
    public class WaitForPowerOffVmCallback extends VcCompletionCallback {

        public WaitForPowerOffVmCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {

            if (status == VcTaskStatus.Success) {
                WaitForPowerOffVmAction.logger.debug("{} {} shut down successfully.", vmType.name(), vmMoId);
            } else if (status == VcTaskStatus.TimedOut) {
                // The status stays TimedOut and only the result is replaced, so the base callback
                // receives an exception that names the VM and the limit in seconds.
                result = new CPException("After waiting for " + powerOffTimeout
                        + " seconds " + vmType.name() + " "
                        + vmMoId + " is still not powered off. Giving up!");
            } else {
                WaitForPowerOffVmAction.logger.error("Hit an error in waiting for {} {} to power off.", vmType.name(), vmMoId);
                // This debug line passes result as an extra argument beyond the two placeholders.
                WaitForPowerOffVmAction.logger.debug("Hit an error in waiting for {} {} to power off.", vmType.name(), vmMoId, result);
            }

            super.invoke(status, result);
        }
    }

    public WaitForPowerOffVmAction(Task parentTask, IVcSubsystem vcSubsystem, String Moid,
            VcConstants.VM_TYPE vmType, int powerOffTimeoutInSec, int actionShares) {

        super(parentTask, vcSubsystem, Moid);

        this.parentTask = parentTask;
        Assert.notNull(parentTask, "parentTask is null.");

        this.vmType = vmType;
        mSharesNum = actionShares;
        this.powerOffTimeout = powerOffTimeoutInSec;

        // Replaces the callback set up by the base class, so every report from this action passes
        // through the translation above.
        vcCallback = new WaitForPowerOffVmCallback(this);

        logger.debug("Creating a new WaitForPowerOffVmAction for Task {}", parentTask);
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that((actionParams instanceof ExecuteParam), "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam param = (ExecuteParam)actionParams;

        vmMoId = param.getVmMoId();
        Assert.notNull(vmMoId, "vm moid is null");

        logger.debug("Executing WaitForPowerOffVmAction for {} {}", vmType.name(), vmMoId);

        try
        {
            // An already powered-off VM never reaches waitForPowerOff, so success is reported
            // without waiting.
            if (!mVcSubsystem.isVmPoweredOff(vmMoId))
            {
                mVcSubsystem.waitForPowerOff(vmMoId, vcCallback, powerOffTimeout);
            }
            else
            {
                vcCallback.invoke(VcTaskStatus.Success, null);
            }
        }
        catch (CPException e)
        {
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }
}
