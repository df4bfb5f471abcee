package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vapisubsystem.IVapiSubsystem;
import com.vmware.daas.cloneprep.vapisubsystem.VapiUtil;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * Attaches a tag for the capability name to a VM. A tag failure never fails this action.
 */
public class AttachVmPolicyAction extends VcAction {

    private static final Logger logger = Logger.getLogger(AttachVmPolicyAction.class);
    private final IVapiSubsystem vapiSubsystem;

    /** Input parameter for the execute() method. */
    public static class ExecuteParam implements ActionInParam {
        private final String vmMoid;
        private final String capabilityName;

        public ExecuteParam(String moid, String capabilityName) {
            Assert.notNull(moid, "NULL vm moid passed.");
            Assert.notNull(capabilityName, "NULL capabilityName passed.");
            vmMoid = moid;
            this.capabilityName = capabilityName;
        }

        public String getVmMoid() {
            return vmMoid;
        }

        public String getCapabilityName() {
            return capabilityName;
        }
    }

    public AttachVmPolicyAction(
            Task parentTask,
            IVcSubsystem vcSubsystem,
            IVapiSubsystem vapiSubsystem,
            String rpMoid,
            String parentVmMoId) {
        // parentVmMoId is accepted but not stored. Only rpMoid is passed to VcAction.
        super(parentTask, vcSubsystem, rpMoid);
        this.vapiSubsystem = vapiSubsystem;
    }

    @Override
    public void execute(ActionInParam actionParams) {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(
                actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

        ExecuteParam inParam = (ExecuteParam) actionParams;
        Assert.notNull(inParam.getVmMoid(), "NULL VM passed");
        Assert.notNull(inParam.getCapabilityName(), "NULL capabilityName passed");

        String vmMoid = inParam.getVmMoid();
        String capabilityName = inParam.getCapabilityName();
        String tagId = null;
        // An existing tag for the capability is reused. A new one is built only when the lookup
        // returns null or empty.
        try {
            /* Get existing tag for the capabilityName if any */
            tagId = VapiUtil.getExistingTagForPolicy(vapiSubsystem, capabilityName);
            /* If couldn't find existing tag, create it */
            if (tagId == null || tagId.isEmpty()) {
                /* tag not present, need to create the tag now for capability Name */
                tagId = VapiUtil.buildPolicy(vapiSubsystem, capabilityName);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Attaching tagId " + tagId + " to parentVm: " + vmMoid);
            }
		    /*
		      * If we have policy already available or we have successfully created the tag, then attach the tag now
		      * else, too bad, we need to just pass the vm the way it is, recovery will take care of this later
		      */
            if (tagId != null && !tagId.isEmpty()) {
                // Runs only when the lookup or the build produced a non-empty id. Otherwise the VM
                // stays untagged.
                VapiUtil.attachTag(tagId, vmMoid, vapiSubsystem);
            }
		} catch (CPException e) {
			/*
			 * Too bad, we will give it a shot in the recoverer to set the tag, so don't
			 * error, continue, we have done enough :).
			 */
			if (logger.isDebugEnabled()) {
                logger.debug(
                        "Error building/attaching policy to vm "
                                + vmMoid
                                + " Consider as success. "
                                + "This will be handled in parentVm recoverer");
            }
		} finally {
            // Runs in finally, so Success is reported even after a CPException. Other exceptions
            // still propagate after this callback.
            vcCallback.invoke(VcTaskStatus.Success, null);
        }
    }
}
