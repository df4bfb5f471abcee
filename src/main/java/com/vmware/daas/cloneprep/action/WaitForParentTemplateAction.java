/*
 * Blocks the calling thread until a parent VM passes a readiness check, then requires its guest
 * customization state to read success, and reports the outcome through the action's completion
 * callback instead of throwing. The constructor loads the wait limit from configuration, and
 * execute polls the overridable isParentQuiesced hook once per second before reading the
 * customization value from the VM's extra configuration. Subclasses change only the readiness
 * check and reuse the timeout, polling and reporting.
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
 * Action that waits for a parent template vm to reach quiesced state.
 */
public class WaitForParentTemplateAction extends VcAction
{
    /** Logger for this class. */
    private static final Logger logger = Logger
            .getLogger(WaitForParentTemplateAction.class);

    /**
     * Wait limit in seconds, taken from the configured parent template quiescing timeout when the
     * action is built.
     */
    private final int timeout;

    public static class ExecuteParam implements ActionInParam
    {
        private String mVmMoId;

        public ExecuteParam(String vmMoId) {
            mVmMoId = vmMoId;
        }

        public String getVmMoId() {
            return mVmMoId;
        }
    }

    /**
     * Property path to the value of the parent customization key in the VM's extraConfig, read as
     * a string by getParentCustomizationState.
     */
    private final String custStatePropName =
            "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_PARENT_CUSTOMIZE_STATE +
            "\"].value";


    public WaitForParentTemplateAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);

        TimeSpan ts =
            (TimeSpan)ConfigManager.getProperty(NamedConfigKey.PARENT_TEMPLATE_QUIESCING_TIMEOUT);
        this.timeout = ts.getSeconds();

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitForParentTemplateAction for Task " + parentTask);
        }

        mSharesNum = 100;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null parameters.");
        Assert.that((actionParams instanceof ExecuteParam), "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        ExecuteParam param = (ExecuteParam)actionParams;

        String vmMoId = param.getVmMoId();
        Assert.notNull(vmMoId, "Null Vm MoId in ActionInParam");

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        try
        {
            // Counts failed checks rather than measuring elapsed time, and each failed check below
            // the limit sleeps one second. With timeout 3, the checks at counts 0 to 3 each sleep,
            // and the fifth failed check throws after about four seconds of sleeping plus the time
            // the checks take.
            int i = 0;
            while (!isParentQuiesced(vmMoId))
            {
                if (i++ > this.timeout)
                {
                    throw new CPException(
                        "After waiting for " + this.timeout + " seconds parent VM: " + vmMoId +
                        " is still not in quiesced state. Giving up!");
                }

                try
                {
                    TimeUnit.SECONDS.sleep(1);
                }
                catch (InterruptedException e)
                {
                    logger.warn("Thread interrupted while waiting for parent vm to quiesced.");
                    Thread.currentThread().interrupt();
                }
            }

            // Read only after the readiness check passes. The state must equal the success name
            // exactly, so an unset property (null) or any other value, such as error, fails the
            // action.
            String custState = getParentCustomizationState(vmMoId);
            if (!VcConstants.GUEST_CUSTOMIZATION_STATE.success.name().equals(custState))
            {
                logger.error(
                    "Parent VM customization was not completed in time " +
                    "or failed: state = " + custState);
                throw new CPException(
                    "Parent VM customization was not completed in time " +
                    "or failed: state = " + custState);
            }

            if (logger.isDebugEnabled())
            {
                logger.debug("Parent VM: " + vmMoId +
                             " completed customization successfully.");
            }

            this.vcCallback.invoke(VcTaskStatus.Success, null);
        }
        catch (CPException e)
        {
            // Any CPException from polling, the timeout or the state check ends here and goes to
            // the callback as an Error status, so execute returns normally in those cases.
            logger.error("Hit an error in waiting for parent template", e);
            this.vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    private String getParentCustomizationState(String vmMoId) throws CPVcSubsystemException, CPVcException {
        return mVcSubsystem.getSingleProperty(
                vmMoId,
                MoType.VIRTUAL_MACHINE,
                custStatePropName,
                String.class);
    }

    /**
     * Hook for the readiness test. The base version treats the parent as ready once the subsystem
     * reports it as a template, and subclasses override it to test another condition.
     */
    protected boolean isParentQuiesced(String parentVmMoid) throws CPException {
        return mVcSubsystem.isParentVmTemplate(parentVmMoid);
    }
}
