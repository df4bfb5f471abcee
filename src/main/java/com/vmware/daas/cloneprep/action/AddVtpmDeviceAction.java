/*
 * Adds a virtual TPM device to a cloned VM with a single vCenter reconfiguration. The VM moid
 * arrives through ExecuteParam at execute time, and the constructor only sets the share value.
 * Unlike the vGPU action, it keeps the inherited vcCallback, so completion is reported without a
 * cache refresh step.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualTPM;

public class AddVtpmDeviceAction extends VcAction {
    private static final Logger logger = Logger.getLogger(AddVtpmDeviceAction.class);

    /**
     * Stored on the action but read only within execute.
     */
    private String cloneMoid;

    /**
     * AddVtpmDeviceAction executes on VM moid.
     */
    public static class ExecuteParam implements ActionInParam {
        private final String cloneMoid;

        /**
         * ctor
         * @param cloneMoid cloneMoid
         */
        public ExecuteParam(String cloneMoid) {
            Assert.notNull(cloneMoid, "NULL vm moid passed.");
            this.cloneMoid = cloneMoid;
        }

        /**
         * Getter for VM moId
         * @return VM moId
         */
        public String getCloneMoId() {
            return this.cloneMoid;
        }
    }

    public AddVtpmDeviceAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);
        // Uses the same share value as the other reconfig-based device actions.
        this.mSharesNum = ActionShares.RECONFIG_VM;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;

        Assert.notNull(inParam.getCloneMoId(), "NULL VM passed for AddVtpmDeviceAction");

        this.cloneMoid = inParam.getCloneMoId();

        VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
        vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        // The TPM device is added with default settings and no backing or extra properties.
        vTPMConfigSpec.setDevice(new VirtualTPM());

        VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
        vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);
        // Completion, whether success or failure, is reported through the inherited vcCallback,
        // not through an exception from this method.
        mVcSubsystem.reconfigVm(cloneMoid, vmReconfigSpec, vcCallback);
    }
}
