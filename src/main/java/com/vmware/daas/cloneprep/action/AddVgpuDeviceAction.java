/*
 * Adds a vGPU passthrough device to a cloned VM with a single vCenter reconfiguration. The profile
 * name is fixed when the action is built, and the VM moid arrives through ExecuteParam at execute
 * time. execute swaps in its own completion callback before starting the reconfig. On success that
 * callback queues the VM for cache refresh, then always hands the status to the normal completion
 * handling.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;
import com.vmware.vim25hic.VirtualPCIPassthroughVmiopBackingInfo;

public class AddVgpuDeviceAction extends VcAction {
    private static final Logger logger = Logger.getLogger(AddVgpuDeviceAction.class);

    private String vGpuProfile;
    /**
     * Set in execute and read later by the callback, so it must be assigned before reconfigVm
     * starts.
     */
    private String cloneMoid;

    public class AddVgpuDeviceCallback extends VcCompletionCallback {
        private AddVgpuDeviceCallback(VcAction action) {
            super(action);
        }

        /**
         * The finally block runs super.invoke even when the cache call throws, despite the return
         * in the catch. The action's completion is therefore always reported, with the original
         * status and result.
         */
        @Override
        public void invoke(VcTaskStatus status, Object result) {
            try {
                if (status == VcTaskStatus.Success) {
                    // Add VM to VC cache.
                    mVcSubsystem.addVmsToCacheAsync(cloneMoid, null);
                }
            } catch (Exception e) {
                logger.warn("Exception encountered during callback handling", e);
                return;
            }
            finally
            {
                super.invoke(status, result);
            }
        }
    }

    /**
     * AddVgpuDeviceAction executes on VM moid.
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


    /**
     * ctor
     * @param parentTask parentTask
     * @param vcSubsystem vcSubsystem
     * @param vGpuProfile vGPU profile name
     */
    public AddVgpuDeviceAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid, String vGpuProfile) {
        super(parentTask, vcSubsystem, rpMoid);
        // An empty profile is rejected here, at construction, not when the device is built.
        Assert.notNullOrEmpty(vGpuProfile, "vGPU profile cannot be null or empty");
        this.mSharesNum = ActionShares.RECONFIG_VM;
        this.vGpuProfile = vGpuProfile;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null input parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                + actionParams.getClass().getName());
        ExecuteParam inParam = (ExecuteParam) actionParams;
        // Replaces the inherited callback for each execute, so the cache refresh happens only if
        // this is set before reconfigVm below.
        this.vcCallback = new AddVgpuDeviceCallback(this);

        Assert.notNull(inParam.getCloneMoId(),
                "NULL VM passed for AddVgpuDeviceAction");

        this.cloneMoid = inParam.getCloneMoId();

        VirtualPCIPassthrough passthruDevice = new VirtualPCIPassthrough();
        // The backing holds only the vGPU profile name; no other device fields are set.
        VirtualPCIPassthroughVmiopBackingInfo backing = new VirtualPCIPassthroughVmiopBackingInfo();
        backing.setVgpu(vGpuProfile);
        passthruDevice.setBacking(backing);

        VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
        spec.setOperation(VirtualDeviceConfigSpecOperation.ADD);
        spec.setDevice(passthruDevice);

        VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
        // The spec has exactly one device change, an ADD of the passthrough device, and leaves all
        // other VM settings untouched.
        reconfigSpec.getDeviceChange().add(spec);

        mVcSubsystem.reconfigVm(this.cloneMoid, reconfigSpec, vcCallback);
    }
}
