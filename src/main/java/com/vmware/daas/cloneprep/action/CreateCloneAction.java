/*
 * Clones a VM from a snapshot through the VC subsystem. Placement, disk, storage-policy,
 * hardware-override and network settings are fixed at construction; source VM, snapshot, folder
 * and extra config are supplied on each execute call. execute validates its input, builds
 * extra-config option values and a network instruction, then calls createClone55 with a
 * CreateCloneCallback. That callback caches the new VM and reserves ports on a success result,
 * marks the chosen host failed on host faults, and always passes the outcome to the base callback.
 * handleVcResult turns off retry and, on success, records the clone's moid.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPDvsPortGroup;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPOpaqueNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.HostCommunication;
import com.vmware.vim25hic.InvalidHostState;
import com.vmware.vim25hic.MethodFault;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class CreateCloneAction extends LargeSharesVcAction {

    public class CreateCloneCallback extends VcCompletionCallback {

        private CreateCloneCallback(VcAction action) {
            super(action);
        }

        /**
         * On success, result is the new VM's moid. The VM is added to the cache synchronously
         * before the lookup, so that getVirtualMachineByMoid can see the freshly created clone.
         */
        private void handleNetworkReservation(VcTaskStatus status, Object result)
                throws CPVcSubsystemException, CPVcException {
            if (status == VcTaskStatus.Success) {

                try {
                    mVcSubsystem.addVmsToCacheSync((String) result);

                    CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid((String) result);
                    if (vm == null) {
                        logger.warn(
                                "Unable to retrieve VM after cloning, will not reserve port from port group");
                    } else {
                        // A null or empty network list is only logged at debug level, and no
                        // reservation is tried.
                        String[] networkIds = vm.getNetworks();
                        if (networkIds != null && networkIds.length > 0) {
                            for (String networkId : networkIds) {
                                CPNetwork network = mVcSubsystem.getNetworkByMoid(networkId);
                                // If the VM is on an Opaque Network, reserve a port
                                // If the VM is on a DVS port group with static port binding,
                                // reserve a port.
                                if (((network instanceof CPDvsPortGroup
                                        && network.isStaticBinding())
                                        || network instanceof CPOpaqueNetwork)
                                        && !mVcSubsystem.reservePortOnCache(network)) {
                                    // A failed reservation is only logged. The loop moves on to
                                    // the remaining networks, and the status handed to the base
                                    // callback is unchanged.
                                    logger.warn(
                                            "Unable to reserve port for VM: "
                                                    + vm.getName()
                                                    + " on network: "
                                                    + network.getName());
                                }
                            }
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug(
                                        "VM: "
                                                + vm.getName()
                                                + " has no network attached, skipping port reservation.");
                            }
                        }
                    }
                } catch (CPVcSubsystemException | CPVcException e) {
                    logger.warn("Failed to reserve network on Cache.", e);
                    // Rethrown to invoke, which logs it. The clone's success status still reaches
                    // the base callback.
                    throw e;
                }
            }
        }

        /**
         * Acts only on Error when a host was chosen and the result is a CPVcSubsystemException
         * whose VC fault is InvalidHostState or HostCommunication. In that case, the cached host
         * is marked failed so it is flagged in the cache. Other faults leave the host alone.
         */
        private void handleHostFailure(VcTaskStatus status, Object result)
                throws CPVcSubsystemException, CPVcException {
            if ((status == VcTaskStatus.Error)
                    && CreateCloneAction.this.hostMoId != null
                    && (result instanceof CPVcSubsystemException)) {
                MethodFault fault = ((CPVcSubsystemException) result).getVcFault();
                if ((fault instanceof InvalidHostState) || (fault instanceof HostCommunication)) {
                    try {
                        CPHost selectedHost =
                                mVcSubsystem.getHostByMoid(CreateCloneAction.this.hostMoId);
                        selectedHost.markAsFailed();
                        logger.warn(
                                "Marking host "
                                        + CreateCloneAction.this.hostMoId
                                        + " as failed: "
                                        + VcUtil.getMethodFaultMessage(
                                                (CPVcSubsystemException) result));
                    } catch (CPVcSubsystemException | CPVcException e) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(
                                    "Host "
                                            + CreateCloneAction.this.hostMoId
                                            + " not present in cache anymore. Ignoring the error");
                        }
                        // Rethrown after the debug log, so invoke logs it as a warning before
                        // completing normally.
                        throw e;
                    }
                }
            }
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {

            // Network reservation acts only on Success and host handling only on Error, so at most
            // one of them does work in any call.
            try {
                handleNetworkReservation(status, result);
                handleHostFailure(status, result);
            } catch (Exception e) {
                logger.warn("Exception encountered during callback handling", e);
            } finally {
                // Always called, with the original status and result. Errors raised in the
                // handlers above never change the reported outcome.
                super.invoke(status, result);
            }
        }
    }

    /** Input parameter for the execute() method. */
    public static class ExecuteParam implements ActionInParam {
        // moid of the VM
        private String sourceVmMoId;

        // vm snapshot moid
        private String sourceVmSsMoId;

        // folder the VM is in.
        private String folderMoId;

        // extra config entries for the clone
        private Map<VcConstants.ExtraConfigKey, String> extraConfig;

        /**
         * A null or empty moid is rejected through StringUtils.isEmpty. extraConfig is not checked
         * and is passed as given.
         */
        public ExecuteParam(
                String vmMoId,
                String vmSsMoId,
                String folderMoId,
                Map<VcConstants.ExtraConfigKey, String> extraConfig) {
            Assert.that(!StringUtils.isEmpty(vmMoId), "Invalid VM MoId");
            Assert.that(!StringUtils.isEmpty(vmSsMoId), "Invalid snapshot MoId");
            Assert.that(!StringUtils.isEmpty(folderMoId), "Invalid folder MoId");

            sourceVmMoId = vmMoId;
            sourceVmSsMoId = vmSsMoId;
            this.folderMoId = folderMoId;
            this.extraConfig = extraConfig;
        }

        public String getSourceVmMoId() {
            return sourceVmMoId;
        }

        public String getSourceVmSsMoId() {
            return sourceVmSsMoId;
        }

        public String getFolderMoId() {
            return folderMoId;
        }

        public Map<VcConstants.ExtraConfigKey, String> getExtraConfig() {
            return extraConfig;
        }
    }

    private static final Logger logger = Logger.getLogger(CreateCloneAction.class);

    // params getting from action constructor
    private String vmName;
    private String datastoreMoId;
    private String resourcePoolMoId;
    private String hostMoId;
    private VirtualDisk.RelocateDiskMoveOptions diskMoveOptions;
    private VirtualDisk.DeltaDiskFormat diskFormat;
    private int grainSizeKb;
    private String vmProfileId;
    private String diskProfileId;
    /**
     * These three overrides are boxed Integers passed unchanged to createClone55.
     */
    private Integer orideNumCpu;
    private Integer orideCoresPerSocket;
    private Integer orideRamInMB;

    //  moid of cloned VM (set after VC completion)
    private String resultCloneMoId;

    /**
     * Set in execute; only its vdc field is passed on, and a null instruction passes null instead.
     */
    private VcUtil.NetworkConfigInstruction instruction;
    private String[] networkMoIds;

    @SuppressWarnings("PMD.ExcessiveParameterList")
    public CreateCloneAction(
            Task parentTask,
            IVcSubsystem vcSubsystem,
            String vmName,
            String datastoreMoId,
            String resourcePoolMoId,
            String hostMoId,
            VirtualDisk.RelocateDiskMoveOptions diskMoveOptions,
            VirtualDisk.DeltaDiskFormat diskFormat,
            int grainSizeKb,
            String vmProfileId,
            String diskProfileId,
            Integer orideNumCpu,
            Integer orideRamInMB,
            Integer orideCoresPerSocket,
            String[] networkMoIds) {
        super(parentTask, vcSubsystem, resourcePoolMoId);
        // Created once here; unlike CheckKMServerAction, execute does not replace it.
        vcCallback = new CreateCloneCallback(this);

        Assert.that(!StringUtils.isEmpty(vmName), "Null param: vmName");

        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateCloneAction for Task " + parentTask);
        }

        // For example, createNewChildDiskBacking gives 10 shares, while any other move option,
        // including null, gives 240.
        mSharesNum =
                (diskMoveOptions != VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking) ? 240 : 10;

        this.vmName = vmName;
        this.datastoreMoId = datastoreMoId;
        this.resourcePoolMoId = resourcePoolMoId;
        this.hostMoId = hostMoId;
        this.diskMoveOptions = diskMoveOptions;
        this.diskFormat = diskFormat;
        this.grainSizeKb = grainSizeKb;
        this.vmProfileId = vmProfileId;
        this.diskProfileId = diskProfileId;
        this.orideNumCpu = orideNumCpu;
        this.orideCoresPerSocket = orideCoresPerSocket;
        this.orideRamInMB = orideRamInMB;
        this.networkMoIds = networkMoIds;
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {

        Assert.notNull(actionParams, "ActionInParam is null");
        Assert.that(
                actionParams instanceof ExecuteParam,
                "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

        ExecuteParam param = (ExecuteParam) actionParams;
        Assert.that(
                !StringUtils.isEmpty(param.getSourceVmMoId()),
                "Source Vm MoId must be set before calling this method.");
        Assert.that(
                !StringUtils.isEmpty(param.getSourceVmSsMoId()),
                "Set VM Snapshot Id before calling this method.");
        Assert.that(
                !StringUtils.isEmpty(param.getFolderMoId()),
                "Set VM Folder MoId before calling this method.");

        // Rejects running an action whose result is already Canceled.
        Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");

        if (logger.isDebugEnabled()) {
            logger.debug("Going to execute action CreateCloneAction");
        }

        // Marked before the network and clone requests, so the recorded time covers them.
        markExecutionStartTime();
        // Any delta disk format other than nativeFormat, including null, counts as thin
        // provisioned.
        boolean isThinProvisioned = diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat;

        // convert extra config keys to option values
        Map<VcConstants.ExtraConfigKey, String> extraConfigMap = param.getExtraConfig();
        List<OptionValue> extraConfig = VcUtil.constructExtraConfigs(extraConfigMap);

        // The source VM is looked up by moid and given to handleNetwork with the configured
        // network moids; the two trailing arguments are null.
        instruction =
                handleNetwork(
                        mVcSubsystem.getVirtualMachineByMoid(param.getSourceVmMoId()),
                        networkMoIds,
                        null,
                        null);

        // The clone's outcome is delivered through vcCallback rather than returned here.
        mVcSubsystem.createClone55(
                vmName,
                param.getSourceVmMoId(),
                param.getSourceVmSsMoId(),
                param.getFolderMoId(),
                datastoreMoId,
                resourcePoolMoId,
                hostMoId,
                isThinProvisioned,
                diskMoveOptions,
                diskFormat,
                grainSizeKb,
                vmProfileId,
                diskProfileId,
                extraConfig,
                orideNumCpu,
                orideRamInMB,
                orideCoresPerSocket,
                vcCallback,
                instruction == null ? null : instruction.vdc);
    }

    /**
     * Stays null until a successful VC result has been handled.
     */
    public String getResultCloneVmMoId() {
        return resultCloneMoId;
    }

    @Override
    protected void handleVcResult(
            VcTaskStatus status, Object result, RetryOperation retryOperation) {

        // Retry is disabled for every status, so a failed clone is not retried by this action.
        retryOperation.retry = false;

        if (status == VcTaskStatus.Success) {
            // On success, result must be a non-empty String holding the new VM's moid; anything
            // else trips these assertions.
            Assert.notNull(result, "Linked Clone VM's dsPath is null on success");

            Assert.that(
                    result instanceof String,
                    "Unexpected VC result object, expecting String, got: "
                            + result.getClass().getName());

            resultCloneMoId = (String) result;

            Assert.that(!StringUtils.isEmpty(resultCloneMoId), "Empty VM moid");

            logger.info("Linked Clone created with moid:" + resultCloneMoId);
        }
    }
}
