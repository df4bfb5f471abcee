package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.daas.cloneprep.workflowengine.VcServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.WorkflowEngine;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for all the Vc actions.
 *
 */
public abstract class VcAction extends Action {

    /**
     * Inner class that bridges us between a short-running Action and long
     * running async Actions that are initiated via VC API's.
     * This class is registered in async workflow as a callback which is invoked
     * when the vc task is finished. If the vc task corresponding to VC originated task is a failure,
     * it retries for a failed retryable vc operation, until
     * either it succeeds, or exhausts retryNum.
     * When the VC operation completes, either successfully or otherwise, it
     * sets the TaskResult of the parent to the given value and marks the
     * parent Task state as being Completed.
     * The "result" parameter can be of different types depending on the result of the vc task.
     * For case "success", it will be object containing return task result, it can be null.
     * For case "timeout", it will be CPVcException.
     * For case "error", the result can be either CPVcException, or Throwable exception caught through vim client proxy.
     *
     */
    public class VcCompletionCallback implements VcTaskCompletionCallback {

        /** The parent action. */
        private final VcAction vcAction;

        private ProfileEntry profile;

        /**
         * Instantiates a new vc completion callback.
         *
         */
        protected VcCompletionCallback(VcAction vcAction) {
            this.vcAction = vcAction;
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            Assert.notNull(status, "Invalid enum value for status: null");
            // profile is set only once getProfileEntry has been called, so callbacks that were
            // never profiled skip this.
            if (ProfileEntry.isEnabled() && profile != null) {
                profile.end();
                if (logger.isDebugEnabled()) {
                    logger.debug(profile.getProfile());
                }
            }

            RetryOperation retryOperation = new RetryOperation();
            retryOperation.retry = false;
            // Subclasses decide on a retry here. The base implementation always leaves retry
            // false.
            handleVcResult(status, result, retryOperation);

            // retry if the action asked for it and retries are not exhausted
            if (retryOperation.retry && retryNum < 5) {
                retryNum++;
                if (ProfileEntry.isEnabled() && vcAction.getProfileEntry() != null) {
                    vcAction.getProfileEntry().goWait();
                }
                // This blocks the calling thread before the retry is scheduled. fixedDelay comes
                // from the subclass's decision.
                Util.waitBetweenRetries(retryNum, retryOperation.fixedDelay, 7);
                logger.info("Retrying " + this.getClass().getName() + " action with retry no. " + retryNum);
                try {
                    // If the retry cannot be scheduled, that failure is fed back as an Error. It
                    // may then be retried again while retries remain.
                    WorkflowEngine.getInstance().retryCurrentAction(getParentTask());
                } catch (CPException ce) {
                    // if exception, treat current retry as failure
                    logger.error("Hit unexpected error while retrying this action. Treat current retry as a failure", ce);
                    invoke(VcTaskStatus.Error, ce);
                }
            } else {
                try {
                    // Either failed with not retryable error or passed
                    // or reached maximum retry number.
                    // 1. Set the result of parent entity to pass/fail.
                    // 2. Mark the parent task as Complete.
                    switch (status) {
                    case Success: // System operation completed successfully.

                        if (logger.isDebugEnabled()) {
                            logger.debug("The VC Operation completed successfuly with result: " + result);
                        }
                        setResult(TaskStateDo.CompletionResult.Success, null);
                        break;

                    case Error: // System operation partially/completely failed.
                        Assert.notNull(result, "VC operation failed but there is no exception object.");
                        if (result instanceof CPVcSubsystemException) {
                            CPVcSubsystemException e = (CPVcSubsystemException) result;
                            // MONF exceptions marker for VC (e.g
                            // VcConnectionLost) causes VC subsystem state to
                            // be set to down.
                            mVcSubsystem.handleMONF(e.getVcFault());
                        }

                        logger.warn("The VC Operation failed with error: " + result.toString());
                        // Errors that are not a CPException are wrapped, so a failed task result
                        // always carries a CPException.
                        setResult(TaskStateDo.CompletionResult.Failed, (result instanceof CPException) ? (CPException) result
                                : new CPException("The VC Operation failed with error: " + result.toString()));
                        break;

                    case TimedOut: // System operation timedout and is no
                                   // longer being monitored.
                        logger.warn("The VC Operation timedout");
                        Assert.notNull(result, "VC operation timed out but there is no exception object.");
                        // A timeout result must be a CPException, otherwise this cast throws and
                        // is caught below.
                        setResult(TaskStateDo.CompletionResult.Failed, (CPException) result);
                        break;
                    default:
                        String name = (status == null) ? "null" : status.name();
                        logger.error("Unknown VcTaskStatus: " + name);
                        setResult(TaskStateDo.CompletionResult.Failed, new CPException("Unkown VcTaskStatus: " + name));
                        break;
                    }

                    // retry still being true here means the retries ran out.
                    if (retryOperation.retry) {
                        logger.warn("Failed with maximum " + retryNum + " retries" + " on action: " + this.getClass().getName());
                    }
                    if (ProfileEntry.isEnabled() && vcAction.getProfileEntry() != null) {
                        vcAction.getProfileEntry().addProfileDetail(ProfileEntry.ProfileField.RETRY_COUNT, "" + retryNum);
                    }
                } catch (Exception e) {
                    logger.error("Error occurred executing the invoke method during VcTaskCompletionCallback. " + e + " Proceed with next Task");
                } finally {
                    // This runs even when recording the result throws, so the parent task is
                    // always marked complete and the next task scheduled.
                    notifyTaskReady(); // mark parent Task completed, also,
                                       // schedule next Task if any.
                }
            }
        }

        @Override
        public ProfileEntry getProfileEntry() {
            // Each call creates a new entry and keeps it, so invoke ends the most recently created
            // entry.
            ProfileEntry vcPe = new VcProfileEntry(mVcSubsystem.getServiceUrl(), vcAction.getProfileEntry());
            profile = vcPe;
            return vcPe;
        }

        @Override
        public VcAction getAction() {
            return vcAction;
        }
    }


    /**
     * A mutable out-parameter filled in by handleVcResult. fixedDelay matters only when retry is
     * true.
     */
    public static class RetryOperation {
        public boolean retry = false;
        public boolean fixedDelay = false;
    }

    /**
     * Messages from this class are logged under Action's logger name.
     */
    private static final Logger logger = Logger.getLogger(Action.class);

    /** The vc subsystem. */
    protected final IVcSubsystem mVcSubsystem;

    /**
     * To be used when we get a VC task completion callback.
     *
     */
    protected VcCompletionCallback vcCallback;

    private int retryNum;

    /**
     * Instantiates a new vc action.
     */
    public VcAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
        super(parentTask);
        Assert.notNull(parentTask, "Null param: parentTask");
        Assert.notNull(vcSubsystem, "Null param: vcSubsystem");

        // A cluster-scoped endpoint is used only when the pool resolves to a cluster. A null
        // rpMoid or an unknown cluster falls back to the plain VC endpoint below.
        if (rpMoid != null) {
            CPComputeResource compute = vcSubsystem.getClusterForResourcePool(rpMoid);
            if (compute != null) {
                this.mSrvEndPoint = new VcServiceEndPoint(vcSubsystem.getServiceUrl(), compute.getMoid(), compute.size());
            }
        }

        if (this.mSrvEndPoint == null) {
            this.mSrvEndPoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter, vcSubsystem.getServiceUrl());
        }
        mVcSubsystem = vcSubsystem;

        retryNum = 0;
        // This is the default callback. Subclasses may replace it after calling this constructor.
        vcCallback = new VcCompletionCallback(this);
    }

    /**
     * After VC task is completed, we invoke this method to examine the results
     * of the operation and propagate the results to the action. The
     * implementing action can decide to retry the action by setting retry to
     * true.
     *
     * @param status
     * @param result
     * @param retryOperation
     */
    protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
        Assert.notNull(retryOperation, "retryAction param is null");
        retryOperation.retry = false;
    }

    /**
     * Decides whether a native snapshot error is retried; by default it is not.
     *
     * @param vcException
     * @param retryOperation
     */
    protected void checkRetryForNativeSnapshotError(CPVcSubsystemException vcException, RetryOperation retryOperation) {
        retryOperation.retry = false;
    }


    public VcUtil.NetworkConfigInstruction handleNetwork(CPVirtualMachine sourceVm, String[] networkMoIds,
            String macAdd, CPVirtualMachine existingClone) throws CPException {

        Assert.notNull(sourceVm, "Source VM is not passed.");

        // With no network and no MAC, null is returned. Callers then send no device spec and have
        // nothing to roll back.
        boolean hasNoWorkToDo = (networkMoIds == null || networkMoIds.length == 0)  && macAdd == null;
        if (hasNoWorkToDo) {
            if (logger.isDebugEnabled()) {
                logger.debug("No network reconfiguration or port reservation is needed");
            }
            return null;
        }

        VcUtil.NetworkConfigInstruction instruction = new VcUtil.NetworkConfigInstruction();

        VirtualDeviceConfigSpec vdcSpec = new VirtualDeviceConfigSpec();

        // Only the first network of the source VM is compared, so the source VM must report at
        // least one network.
        String existingNetworkId = sourceVm.getNetworks()[0];

        // translate networkMoIds to CPNetwork objects.
        // networkMoIds can be different from VM's existing network.
        if (networkMoIds == null || networkMoIds.length == 0) {
            // no target networks given, use the current vm's network(s).
            networkMoIds = sourceVm.getNetworks();
        }
        List<CPNetwork> networkList = VcUtil.constructNetworks(networkMoIds, mVcSubsystem);

        // The resolved list being empty means no reservation is made, so rollback has nothing to
        // release.
        if (networkList.isEmpty()) {
            // no target network resolved, so the VM keeps whatever network it has;
            // only the standard switch device spec (e.g. for a mac change) is built.
            vdcSpec = VcUtil.createVirtualDeviceConfigSpecForStandardSwitch(sourceVm, macAdd, vdcSpec);
        } else {
            // target networks are specified
            // 1. if target network != VM's network, reconfigure for mac change and move to target network.
            // 2. if target network == VM's network but mac change is needed, reconfigure mac.
            // 3. if existing clone's network != target network, release the existing clone's port.
            // 4. if existing clone's network == target network, release the extra reservation on the target network.
            CPNetwork targetNetwork = mVcSubsystem.getBestNetwork(networkList);
            if (targetNetwork == null) {
                throw new CPException("Unable to reconfigure network for VM: " + sourceVm.getName()
                        + " because the system failed to select and reserve a network object");
            }
            // The reservation is recorded right away, so a later failure can release it through
            // rollbackReservedNetworks.
            instruction.reservedNetworks.add(targetNetwork);
            logger.info("handleNetwork for vm: " + sourceVm.getName() + " from " + existingNetworkId + " to " + targetNetwork.getMoid());

            // same network
            if (StringUtils.equals(existingNetworkId, targetNetwork.getMoid())) {
                if (existingClone != null) {
                    // release the lease for target network since it is the same
                    // as existing clone vm's network. otherwise this will cause a lease leaking.
                    mVcSubsystem.unreservePortOnCache(targetNetwork);
                    instruction.unreservedNetworks.add(targetNetwork);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("VM: " + sourceVm.getName() + " already is configured with the target network: "
                            + targetNetwork.getName() + " No reconfig is needed.");
                }
                // With no MAC change the instruction carries no device spec, only the reservation
                // bookkeeping.
                if (macAdd == null) {
                    return instruction;
                }
            } else {
                // different network
                // release the lease for existing clone vm's old network.
                if (existingClone != null) {
                    // Only the existing clone's first network is released.
                    String oldNetworkId = existingClone.getNetworks()[0];
                    if (oldNetworkId != null) {
                        CPNetwork oldNetwork = mVcSubsystem.getNetworkByMoid(oldNetworkId);
                        if (oldNetwork != null) {
                            mVcSubsystem.unreservePortOnCache(oldNetwork);
                            instruction.unreservedNetworks.add(oldNetwork);
                        }
                    }
                }
            }
            vdcSpec = VcUtil.createVirtualDeviceConfigSpec(sourceVm, mVcSubsystem, targetNetwork, macAdd, vdcSpec);
        }
        instruction.vdc = vdcSpec;
        return instruction;
    }

    /**
     * This reverses handleNetwork's port bookkeeping: reserved ports are released and released
     * ports are taken back. A failed step is only logged, and the remaining entries are still
     * processed.
     */
    public void rollbackReservedNetworks(VcUtil.NetworkConfigInstruction instruction) {
        if (instruction == null) {
            return;
        }
        // unreserve the reserved networks on failure
        List<CPNetwork> reserved = instruction.reservedNetworks;
        if (reserved != null) {
            for (CPNetwork network : reserved) {
                if (!mVcSubsystem.unreservePortOnCache(network)) {
                    logger.warn("Unable to rollback reserved network: " + network.getName());
                }
            }
        }

        // reserve the unreserved ports on failure
        List<CPNetwork> unreserved = instruction.unreservedNetworks;
        if (unreserved != null) {
            for (CPNetwork network : unreserved) {
                if (!mVcSubsystem.reservePortOnCache(network)) {
                    logger.warn("Unable to rollback unreserved network: " + network.getName());
                }
            }
        }
    }

}
