/*
 * Asks the VC subsystem to disable the memory usage alarm on one parent VM as a best-effort step.
 * execute validates the ExecuteParam, calls disableMemoryAlarm, and then reports Success to the
 * inherited callback on every path that reaches the end of the method.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class DisableVmMemoryUsageAlarmAction extends VcAction {
    private static final Logger logger = Logger.getLogger(DisableVmMemoryUsageAlarmAction.class);
    private String parentVmMoId;

    public static class ExecuteParam implements ActionInParam {
        private String parentVmMoId;

        /**
         * Only null is rejected here; an empty ID is passed through to the VC subsystem.
         */
        public ExecuteParam(String parentVmMoId) {
            Assert.notNull(parentVmMoId, "Invalid parent VM MoId");
            this.parentVmMoId = parentVmMoId;
        }

        public String getParentVmMoId() {
            return this.parentVmMoId;
        }
    }

    public DisableVmMemoryUsageAlarmAction(Task parentTask, IVcSubsystem vcSubsystem,
            String rpMoid) {
        super(parentTask, vcSubsystem, rpMoid);
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        // Any failure while disabling the memory alarm is logged and suppressed, so the
        // action always completes successfully.
        try {
            Assert.notNull(actionParams, "Null parameter passed.");
            Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                    + actionParams.getClass().getName(), new Object[0]);
    
            ExecuteParam param = (ExecuteParam) actionParams;
            Assert.notNull(param.getParentVmMoId(), "Parent Vm MoId is null");
            this.parentVmMoId = param.getParentVmMoId();
    
            if (logger.isDebugEnabled()) {
                logger.debug("Execute DisableVmMemoryUsageAlarmAction on parentVm: "
                        + this.parentVmMoId);
            }
            // The callback below runs only after this call has returned or thrown, because it is
            // invoked directly rather than handed to the VC subsystem.
            this.mVcSubsystem.disableMemoryAlarm(this.parentVmMoId);
        } catch (Exception e) {
            logger.debug("Failed to disable VmMemoryUsageAlarm for parent VM: "
                + this.parentVmMoId, e);
        }

        // Reached after both the normal path and the caught-exception path, so execute reports
        // Success exactly once either way.
        vcCallback.invoke(VcTaskStatus.Success, null);
    }
}
