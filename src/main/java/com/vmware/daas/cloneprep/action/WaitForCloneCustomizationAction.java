/*
 * Polls a clone's customization state, kept as a VM extra-config property and read through the VC
 * subsystem, every 5 seconds until it reads success. It then reports Success through the inherited
 * completion callback. A state of error, or running past the configured timeout, raises a
 * CPException inside the loop. That exception is caught and passed to the same callback as an
 * Error status. The wait runs on the calling thread, so execute blocks for the whole wait.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Action to wait for Clone customization.
 *
 */
public class WaitForCloneCustomizationAction extends VcAction {

    /**
     * Carries the MOID of the clone to watch; execute asserts that its parameter is of this type
     * and that the MOID is non-null.
     */
    public static class ExecuteParam implements ActionInParam {

        private String vmMoId;

        public ExecuteParam(String vmMoId) {
            this.vmMoId = vmMoId;
        }

        public String getVmMoId() {
            return vmMoId;
        }
    }

    private static final Logger logger = Logger.getLogger(WaitForCloneCustomizationAction.class);

    /** The clone customization timeout in seconds. */
    private final int custTimeout;

    /** Prop name to get Clone customization state. */
    private final String custStatePropName = "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE + "\"].value";

    /**
     * Instantiates a new wait for clone customization action.
     *
     * @param parentTask
     * @param vcSubsystem
     * @param rpMoid
     */
    public WaitForCloneCustomizationAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);

        // The cast assumes the configured value is a TimeSpan; only its whole seconds are kept in
        // custTimeout.
        TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CLONE_CUSTOMIZATION_TIMEOUT);
        custTimeout = tsCust.getSeconds();
        mSharesNum = 120;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitForCloneCustomizationAction for Task " + parentTask);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.vmware.daas.cloneprep.workflowengine.Action#execute(com.vmware.daas.
     * cloneprep.common.callbacks.ActionInParam)
     */
    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());

        ExecuteParam param = (ExecuteParam) actionParams;
        String vmMoId = param.getVmMoId();
        Assert.notNull(vmMoId, "Clone MOID is null");

        try {
            String custState = null;
            long custBeginTime = System.currentTimeMillis();

            // The property is re-read on each pass and assigned inside the condition, so the body
            // sees the latest value. Any value other than success or error, including null, just
            // keeps the loop polling.
            while (!VcConstants.GUEST_CUSTOMIZATION_STATE.success.name().equals((custState = getCloneCustomizationState(vmMoId)))) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Clone : " + vmMoId + " customization state returns: " + custState);
                }

                if (VcConstants.GUEST_CUSTOMIZATION_STATE.error.name().equals(custState)) {
                    String errMssg = "Clone : " + vmMoId + " customization appears to be failed. State = " + custState;
                    logger.error(errMssg);
                    throw new CPException(errMssg);
                }

                long currTime = System.currentTimeMillis();
                // Elapsed time is truncated to whole seconds and must strictly exceed the timeout.
                // With custTimeout 600, a check at 600.9 s still continues, and the real wait can
                // overshoot by a poll interval plus the query time.
                if (TimeUnit.MILLISECONDS.toSeconds(currTime - custBeginTime) > custTimeout) {
                    throw new CPException("After waiting for " + custTimeout + " seconds Clone: " + param.getVmMoId()
                            + " still has not finished customization. Giving up!");
                }

                try {
                    TimeUnit.SECONDS.sleep(5);
                } catch (InterruptedException e) {
                    logger.warn("Thread interrupted while waiting for clone to complete customization.");
                    // Restores the interrupt flag; the loop keeps polling instead of aborting, so
                    // only success, error or timeout end it.
                    Thread.currentThread().interrupt();
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Clone: " + vmMoId + " completed customization successfully.");
            }
            // The callback runs handleVcResult and then either retries or completes the parent
            // task, so this call is the action's only completion signal.
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPException e) {
            logger.error("Hit an error in waiting for Clone customization", e);
            // The state query's CPVcSubsystemException and CPVcException must be CPException
            // subtypes, since execute declares only CPException. Query failures therefore also end
            // up here as an Error result.
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    /**
     * Gets the clone customization state.
     *
     * @param vmMoId
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    private String getCloneCustomizationState(String vmMoId) throws CPVcSubsystemException, CPVcException {

        // Fetches the one extra-config value named by custStatePropName from the VM, typed as
        // String.
        return mVcSubsystem.getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, custStatePropName, String.class);
    }

}
