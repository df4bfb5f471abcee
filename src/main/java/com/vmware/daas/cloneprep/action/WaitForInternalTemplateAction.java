/*
 * Waits on an internal template VM by delegating to the inherited
 * waitForInternalVmPostPowerOnOperations. It passes that method the internal-template
 * customization state property and the VM type, and uses customization and power-off timeouts from
 * config. On success it reports Success through the completion callback. On a CPException, unless
 * the customization state already reads success, it queries the agent's error category, code and
 * description from extra config. It then wraps the original error in a
 * CPAgentCustomizationException carrying the description. The agent query swallows its own
 * failures, so the original error still reaches the callback as an Error status.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPAgentCustomizationException;
import com.vmware.daas.cloneprep.common.CPException;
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
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ObjectContent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Action to wait for Internal Template completion. There are 2 steps, power off, and internal template customization.
 *
 */
public class WaitForInternalTemplateAction extends WaitForInternalVmAction {


    private static final Logger logger = Logger.getLogger(WaitForInternalTemplateAction.class);

    /** Prop name to get Internal Template customization state. */
    private static final String itCustStatePropName = "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE + "\"].value";

    /** Prop to get Agent customization error category. */
    private final String custPropCat = "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY + "\"].value";

    /** Prop to get Agent customization error code. */
    private final String custPropCode = "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE + "\"].value";

    /** Prop to get Agent customization error description. */
    private final String custPropDesc = "config.extraConfig[\"" +
            VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION + "\"].value";

    /**
     * Instantiates a new wait for Internal Template action.
     *
     * @param parentTask
     * @param vcSubsystem
     * @param rpMoid
     */
    public WaitForInternalTemplateAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid, itCustStatePropName, VcConstants.VM_TYPE.InternalTemplate);

        TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_TEMPLATE_CUSTOMIZATION_TIMEOUT);
        // custTimeout and powerOffTimeout are superclass fields set after super returns; each
        // keeps only whole seconds of its TimeSpan.
        custTimeout = tsCust.getSeconds();
        TimeSpan tsPowerOff = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.INTERNAL_TEMPLATE_POWER_OFF_TIMEOUT);
        powerOffTimeout = tsPowerOff.getSeconds();
        mSharesNum = 260;

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new WaitForInternalTemplateAction for Task " + parentTask);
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
    public void execute(ActionInParam actionParams) throws CPException { // NOPMD

        if (logger.isDebugEnabled()) {
            logger.debug("Executing action " + this);
        }

        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof WaitForInternalVmAction.ExecuteParam, "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
        WaitForInternalVmAction.ExecuteParam param = (WaitForInternalVmAction.ExecuteParam) actionParams;
        // Stored in the inherited field rather than a local, because the inherited wait method
        // below takes no MOID argument.
        vmMoId = param.getVmMoId();
        Assert.notNull(vmMoId, "internal template moid is null");

        try {
            waitForInternalVmPostPowerOnOperations(VcConstants.GUEST_CUSTOMIZATION_STATE.success);
            vcCallback.invoke(VcTaskStatus.Success, null);
        } catch (CPException e1) {
            // Check agent status
            CPException e = e1;
            // The error is enriched only when the state is not success. For example, a state of
            // error leads to a fetch of the agent's description, which is appended to the message.
            if (!VcConstants.GUEST_CUSTOMIZATION_STATE.success.name().equals(getCustomizationState())) {
                // It was not the reconfiguration guestinfo.customization.state
                // that timed out or the vm was in invalid vm state. Get agent status.
                // Ignore if this errors out.
                String agentStatus = getAgentStatus(vmMoId);
                // Null means the agent query failed, so e stays the original exception.
                if (agentStatus != null) {
                    // The original exception is kept as the cause, and the message becomes its
                    // text, a space, then the agent status.
                    e = new CPAgentCustomizationException(e.getMessage() + " " + agentStatus, e);
                }
            }

            logger.error("Hit an error in waiting for internal template", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
        }
    }

    /**
     * Queries the agent customization error properties and returns the error description.
     * Returns null if the query fails.
     */
    private String getAgentStatus(String vmMoId) {
        String agentStatus = null;
        String[] properties = null;
        // Starting as empty strings means properties missing from the result log as empty, and an
        // empty description is returned as is rather than as null.
        String strCat = new String();
        String strCode = new String();
        String strDesc = new String();
        Set<String> moids = new HashSet<>();

        try {
            moids.add(vmMoId);
            properties = new String[]{custPropCat, custPropCode, custPropDesc};

            // A single call fetches all three properties for the one MOID.
            ObjectContent[] objs = mVcSubsystem.getObjectContents(moids, MoType.VIRTUAL_MACHINE, properties);

            // read the error properties
            for (ObjectContent obj : objs) {
                List<DynamicProperty> props = obj.getPropSet();
                if (!props.isEmpty()) {
                    for (DynamicProperty prop : props) {
                        // Matching is by full property path, so only the three requested names are
                        // picked up; any other property is ignored.
                        if (prop.getName().equals(custPropCat)) {
                            strCat = prop.getVal().toString();
                        } else if (prop.getName().equals(custPropCode)) {
                            strCode = prop.getVal().toString();
                        } else if (prop.getName().equals(custPropDesc)) {
                            strDesc = prop.getVal().toString();
                        }
                    }
                }
            }
            logger.error("Internal Template Agent Customization Status: VM: " + vmMoId + ", Category: " + strCat + ", Description: " + strDesc + ", Code: " + strCode);

            // The placeholder value means the agent never wrote a description, so a fixed message
            // replaces it; any other value, even empty, is returned unchanged.
            if (VcConstants.ExtraConfigKey.getDefaultErrorValue().equals(strDesc)) {
                agentStatus = "Error description not set by agent.";
            } else {
                agentStatus = strDesc;
            }
        } catch (CPException e) {
            // Just log and ignore
            logger.debug("Error occurred querying agent customization status", e);
        }
        return agentStatus;
    }
}
