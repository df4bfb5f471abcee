package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Inherit this to create a plugin to monitor an internal vm that was powered on earlier
 * during its customization process. Once the vm finishes customization,
 * this plugin will wait for the vm to be powered off.
 */
public abstract class WaitForInternalVmAction extends LargeSharesVcAction {

    private static final Logger logger = Logger.getLogger(WaitForInternalVmAction.class);

    /**
     * Property path read from the VM on every poll; each subclass supplies the key for its own VM
     * type.
     */
    private final String custStatePropName;

    /**
     * Both are in seconds and are set by subclasses after this constructor runs. A timeout left at
     * 0 gives up on the first check made after at least one full second has passed.
     */
    protected int custTimeout;
    protected int powerOffTimeout;
    protected VcConstants.VM_TYPE vmType;

    protected final Task parentTask;
    /**
     * Must be set before waitForInternalVmPostPowerOnOperations runs, since every property read
     * and power check uses it.
     */
    protected String vmMoId;

    public static class ExecuteParam implements ActionInParam {
        private String vmMoId;
        public ExecuteParam(String vmMoId) {
            this.vmMoId = vmMoId;
        }
        public String getVmMoId() {
            return vmMoId;
        }
    }

    public WaitForInternalVmAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid,
            String custStatePropName, VcConstants.VM_TYPE vmType) {

        super(parentTask, vcSubsystem, rpMoid);
        this.custStatePropName = custStatePropName;
        this.vmType = vmType;
        this.parentTask = parentTask;

        // This check runs only after the superclass constructor has already received parentTask.
        Assert.notNull(parentTask, "parentTask is null.");
    }

    /**
     * Reads the customization state of the internal vm.
     * @throws CPVcSubsystemException
     * @throws CPVcException
     */
    protected String getCustomizationState()
            throws CPVcSubsystemException, CPVcException {
        String custState = mVcSubsystem.getSingleProperty(vmMoId,
                MoType.VIRTUAL_MACHINE, custStatePropName, String.class);

        return custState;
    }

    /**
     * Wait for the internal vm to finish customization and power off.
     * @param custEndState the customization end state desired.
     * @throws CPException
     */
    protected void waitForInternalVmPostPowerOnOperations(VcConstants.GUEST_CUSTOMIZATION_STATE custEndState) throws CPException {

        // The customization timeout below is measured against startTime, so the start mark has to
        // come first.
        markExecutionStartTime();

        String custState = null;
        String vmFriendlyId = vmType.name() + " " + vmMoId;

        // Matches the end state ignoring case. A null state never matches, so polling continues.
        // Assigning inside the condition keeps the last state for logging.
        while (!custEndState.name().equalsIgnoreCase(custState = getCustomizationState())) {

            if (logger.isDebugEnabled()){
                logger.debug(vmFriendlyId + " customization state returns: " + custState);
            }

            // Unlike the end-state match, this compare is case-sensitive.
            if (VcConstants.GUEST_CUSTOMIZATION_STATE.error.name().equals(custState)) {
                String errMssg = vmFriendlyId + " customization failed.";
                logger.error(errMssg);
                throw new CPException(errMssg);
            }

            // With custTimeout 600, the loop gives up at the first poll after 601 s. toSeconds
            // truncates, so 600.9 s counts as 600, which is not > 600.
            long currTime = System.currentTimeMillis();

            // Time elapsed waiting for the vm to finish customization.
            if (TimeUnit.MILLISECONDS.toSeconds(currTime - startTime) > custTimeout) {
                String errMssg = "After waiting for " + custTimeout +
                        " seconds " + vmFriendlyId + " still has not finished customization. Giving up!";
                throw new CPException(errMssg);
            }

            try {
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                logger.warn("Thread interrupted while waiting for "
                        + vmFriendlyId + " to complete customization.");
                // With the flag restored, every later sleep in this method returns at once.
                // Polling then goes on without pause until the state or a timeout ends the loop.
                Thread.currentThread().interrupt();
            }
        }

        if (logger.isDebugEnabled()){
            logger.debug(vmFriendlyId + " completed customization successfully. Checking if this internal vm is powered off.");
        }

        // The internal vm is customization done, at least as far as a reporting
        // stand point.
        // Now, let us hang around awhile to see if the vm is powered off.
        // If not keep checking if the vm is powered off.
        long powerOffBeginTime = System.currentTimeMillis();
        while (!mVcSubsystem.isVmPoweredOff(vmMoId)) {

            long currTime = System.currentTimeMillis();

            // Time elapsed waiting for the vm to be powered off.
            if (TimeUnit.MILLISECONDS.toSeconds(currTime - powerOffBeginTime) > powerOffTimeout) {
                String errMssg = "After waiting for " + powerOffTimeout +
                        " seconds " + vmFriendlyId + " is still not powered off. Giving up!";
                throw new CPException(errMssg);
            }

            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException e) {
                logger.warn("Thread interrupted while waiting for "
                        + vmFriendlyId + " to powered off");
                Thread.currentThread().interrupt();
            }
        }

        if (logger.isDebugEnabled()){
            logger.debug(vmFriendlyId + " shut down successfully.");
        }
    }
}
