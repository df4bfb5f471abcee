/*
 * Runs a cluster reconfiguration for one parent VM, and its outcome never fails the workflow.
 * execute validates an ExecuteParam and builds a cluster config spec for a set holding only that
 * VM. It then either submits a reconfigure task to the VC subsystem or, when VcUtil reports
 * nothing to change, completes at once. Both paths end in DisableDrsHaCallback, which the
 * constructor installs in place of the inherited callback and which always passes Success on to
 * the base callback.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ClusterConfigSpecEx;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DisableDrsHaAction extends VcAction {

    private static final Logger logger = Logger.getLogger(DisableDrsHaAction.class);
    private String parentVmMoId;
    private String clusterMoId;

    /**
     * Carries the parent VM and cluster managed object IDs; the constructor asserts that each one
     * is neither null nor empty.
     */
    public static class ExecuteParam implements ActionInParam {

        private String parentVmMoId;
        private String clusterMoId;

        public ExecuteParam(String parentVmMoId, String clusterMoId) {
            Assert.that(!StringUtils.isEmpty(parentVmMoId), "Invalid parent VM MoId", new Object[0]);
            Assert.that(!StringUtils.isEmpty(clusterMoId), "Invalid cluster MoId", new Object[0]);
            this.parentVmMoId = parentVmMoId;
            this.clusterMoId = clusterMoId;
        }

        public String getParentVmMoId() {
            return this.parentVmMoId;
        }

        public String getClusterMoId() {
            return this.clusterMoId;
        }
    }

    /*Overrides the baseclass callback to force success instead of error in case of failure. This is not considered
    an error since this will be handled by the ParentVmRecoverer */
    public class DisableDrsHaCallback extends VcCompletionCallback {

        public DisableDrsHaCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {

            if (result instanceof CPException) {
                CPException e = (CPException)result;
                DisableDrsHaAction.logger.warn("Failed to set the drs/das cluster properties with error "
                              + e.getMessage() + " Consider this as success as this will be handled by ParentVmRecoverer.");
            }
            super.invoke(VcTaskStatus.Success, null);
        }
    }

    public DisableDrsHaAction(Task parentTask, IVcSubsystem vcSubsystem, String resourcePoolMoId) {
        super(parentTask, vcSubsystem, resourcePoolMoId);
        // Replacing the inherited callback here is what makes both the reconfigure path and the
        // no-change path end in success.
        this.vcCallback = new DisableDrsHaCallback(this);
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        Assert.notNull(actionParams, "Null parameter passed.");
        Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: " + actionParams.getClass()
                                                                                                                  .getName(), new  Object[0]);
        DisableDrsHaAction.ExecuteParam param = (DisableDrsHaAction.ExecuteParam)actionParams;
        Assert.notNull(param.getParentVmMoId(), "Parent Vm MoId is null");
        this.parentVmMoId = param.getParentVmMoId();
        Assert.notNull(param.getClusterMoId(), "Cluster Vm MoId is null");
        this.clusterMoId = param.getClusterMoId();
        // An action already marked Canceled must not run; the assertion stops it before any VC
        // work is started.
        Assert.that(this.getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.", new Object[0]);
        if (logger.isDebugEnabled()) {
            logger.debug(("Execute DisableDrsHaAction on Cluster: " + this.clusterMoId) + " parentVm:" + this.parentVmMoId);
        }
        // The set holds only this parent VM, so the spec is built for that single VM within the
        // cluster.
        Set<String> parentVmsPerCluster = new HashSet<String>();
        parentVmsPerCluster.add(this.parentVmMoId);
        ClusterConfigSpecEx spec = VcUtil.buildClusterConfigSpec(this.clusterMoId, this.mVcSubsystem, parentVmsPerCluster, false);
        // When VcUtil finds nothing to change, no VC task is submitted and the callback is invoked
        // directly on this thread with Success, so the action still completes.
        if (VcUtil.reconfigRequired(spec)) {
            this.mVcSubsystem.reconfigureClusterTask(this.clusterMoId, spec, this.vcCallback);
        } else {
            logger.debug("Reconfig cluster not required for vm {}", new Object[]{parentVmMoId});
            this.vcCallback.invoke(VcTaskStatus.Success, null);
        }

    }
}
