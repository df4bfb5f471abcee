/*
 * Specializes the internal VM wait for replica VMs by supplying the replica customization-state
 * property and loading both timeouts from configuration. In execute it blocks in
 * waitForInternalVmPostPowerOnOperations until the replica reaches the requested customization
 * state and then powers off. The result goes to the completion callback: Success when both waits
 * finish, or Error carrying any CPException.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * Wait for the replica vm to be powered off, based on replica vm's customization state.
 */
public class WaitForReplicaVmAction extends WaitForInternalVmAction {

    private static final Logger logger = Logger.getLogger(WaitForReplicaVmAction.class);

    /**
     * Path to the value of the replica customization key in the VM's extraConfig. It is handed to
     * the base class, which polls it through getCustomizationState.
     */
    private final static String replicaCustStatePropName =
            "config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_REPLICA_CUSTOMIZE_STATE + "\"].value";

    /**
     * Target state passed in by the caller. The base wait compares its name to the read value
     * without regard to case, and fails early if the value reads error.
     */
    protected VcConstants.GUEST_CUSTOMIZATION_STATE custEndState;

    public WaitForReplicaVmAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid, VcConstants.GUEST_CUSTOMIZATION_STATE custEndState) {

        super(parentTask, vcSubsystem, rpMoid, replicaCustStatePropName, VcConstants.VM_TYPE.Replica);

        this.custEndState = custEndState;

        // Both limits are stored in seconds in the inherited fields, and the base class compares
        // whole elapsed seconds against them.
        TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_CUSTOMIZATION_TIMEOUT);
        custTimeout = tsCust.getSeconds();

        TimeSpan tsPowerOff = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.REPLICA_VM_POWER_OFF_TIMEOUT);
        powerOffTimeout = tsPowerOff.getSeconds();

        mSharesNum = 240;

        if (logger.isDebugEnabled()){
            logger.debug("Creating a new WaitForReplicaVmAction for Task " + parentTask);
        }
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        if (logger.isDebugEnabled()){
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        // Accepts the base class parameter type rather than one of its own.
        Assert.that((actionParams instanceof WaitForInternalVmAction.ExecuteParam), "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        WaitForInternalVmAction.ExecuteParam param = (WaitForInternalVmAction.ExecuteParam)actionParams;

        // Must be set before the wait starts, because the base polling reads this field for every
        // property and power-state query.
        vmMoId = param.getVmMoId();
        Assert.notNull(vmMoId, "replica vm moid is null");

        try {
            waitForInternalVmPostPowerOnOperations(this.custEndState);
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPException e) {
            logger.error("Hit an error in waiting for Replica VM", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }
}
