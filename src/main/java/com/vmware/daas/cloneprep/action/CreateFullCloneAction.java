/*
 * Clones a source VM into a new VM that is not linked to it, through the VC connection, and
 * records the new VM's managed object id. The constructor stores the placement, disk, profile and
 * hardware override settings, and resolves the source VM's moid from its instance UUID. execute
 * builds the extra config entries and, when NIC networks are given, a network instruction, then
 * passes everything to createClone55 together with a CreateFullCloneCallback. handleVcResult
 * receives the task status and result, turns retry off, and on success keeps the returned moid for
 * getResultCloneVmMoId.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidParameterException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcConnection;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The constructor hands the resource pool moid up to LargeSharesVcAction as the source location
 * and sets its share count.
 */
public class CreateFullCloneAction extends LargeSharesVcAction {

    private static final CPLogger logger = new CPLogger(CreateFullCloneAction.class);

    private String vmName;

    private String datastoreMoId;

    private String resourcePoolMoId;

    private String hostMoId;

    private VirtualDisk.RelocateDiskMoveOptions diskMoveOptions;

    private VirtualDisk.DeltaDiskFormat diskFormat;

    private int grainSizeKb;

    private String vmProfileId;

    private String diskProfileId;

    private Integer orideNumCpu;

    private Integer orideCoresPerSocket;

    private Integer orideRamInMB;


    // constructed by internal APIs
    private VcUtil.NetworkConfigInstruction instruction;

    /**
     * When this map is null or empty, execute builds no network instruction and the clone call
     * gets null device-change specs.
     */
    private Map<String, Set<String>> nicNetworkMoIdsMap; // e.g. NW-N6, ["broadcastdomain-1"]

    private String sourceVmMoid;

    private String folderMoid;

    private String cloneUUID;

    private String computerName;

    private String customizationSpecName;

    private AdvancedConfigurationSpec advConfigSpec;

    //Result for this Action
    private String resultCloneMoId;

    /**
     * Logs success or failure by vmName, then hands the same status and result to the base
     * callback, so it adds logging only.
     */
    public class CreateFullCloneCallback extends VcAction.VcCompletionCallback {

        public CreateFullCloneCallback(VcAction action) {
            super(action);
        }

        @Override
        public void invoke(VcTaskStatus status, Object result) {
            if (status == VcTaskStatus.Success) {
                logger.debug("successfully created full clone VM {}", vmName);
            } else {
                logger.debug("Failed to create full clone VM {}", vmName);
            }
            super.invoke(status, result);
        }
    }

    /*
    Creates a full clone of the source VM identified by its instance UUID.
     */
    public CreateFullCloneAction(Task parentTask,
                       IVcConnection vcConnection,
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
                       Map<String, Set<String>> nicNetworkMoIdsMap,
                       String vmInstanceUuid,
                       String folderMoid,
                       String cloneUUID,
                       String computerName,
                       String customizationSpecName,
                       AdvancedConfigurationSpec advConfigSpec) {
        super(parentTask, vcConnection, resourcePoolMoId); // with resource pool as source location

        // The name is checked before any other setup in the constructor.
        Assert.notNullOrEmpty(vmName, "VM name is missing");
        if (logger.isDebugEnabled()) {
            logger.debug("Creating a new CreateFullCloneAction for Task {}", parentTask);
        }
        // The callback is an inner instance bound to this action, so its log lines read the vmName
        // assigned just below.
        vcCallback = new CreateFullCloneCallback(this);
        // mSharesNum is a field inherited from LargeSharesVcAction, fixed at 600 for every full
        // clone action.
        mSharesNum = 600;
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
        this.nicNetworkMoIdsMap = nicNetworkMoIdsMap;
        this.folderMoid = folderMoid;
        this.cloneUUID = cloneUUID;
        this.customizationSpecName = customizationSpecName;
        this.computerName = computerName;
        this.advConfigSpec = advConfigSpec;

        // Get the managed object Id of the source VM
        try {
            // The three lookup exceptions are caught and only logged, so construction still
            // completes and sourceVmMoid keeps its default null.
            this.sourceVmMoid = vcConnection.getVmMoId(vmInstanceUuid);
        } catch (CPVcSubsystemException | CPVcException | CPInvalidParameterException e) {
            logger.error("Failed to get VM Moid from instance UUID {} : {}", vmInstanceUuid, e.getMessage());
        }
    }

    /**
     * Starts from the advanced config map converted by Util.toExtraConfigs, then puts the clone
     * UUID and hostname keys, which replace any entries with the same keys from that map.
     * advConfigSpec is read directly, so it has to be set.
     */
    protected List<OptionValue> constructExtraConfigs() throws CPException {

        Map<VcConstants.ExtraConfigKey, String> extraConfigMap = Util.toExtraConfigs(advConfigSpec.configMap);
        extraConfigMap.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, this.cloneUUID);
        extraConfigMap.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME, this.computerName);
        return VcUtil.constructExtraConfigs(extraConfigMap);
    }

    @Override
    public void execute(ActionInParam actionParams) throws CPException {
        if (logger.isDebugEnabled()) {
            logger.debug("Executing action to create a full clone VM: {}", vmName);
        }

        // Any format other than nativeFormat counts as thin provisioned, so nativeFormat gives
        // false and every other value gives true.
        boolean isThinProvisioned = this.diskFormat != VirtualDisk.DeltaDiskFormat.nativeFormat; // TODO check the format
        // Extra config is built first, so a CPException from it ends execute before the source VM
        // is fetched or the clone is requested.
        List<OptionValue> extraConfig = constructExtraConfigs();
        // Build network config delta
        if (nicNetworkMoIdsMap != null && !nicNetworkMoIdsMap.isEmpty()) {
            // handleNetworkMultiNic receives the source VM object fetched by sourceVmMoid. Its
            // result is kept in the instruction field, whose vdcSpecs become the device-change
            // argument of the clone call below.
            instruction = handleNetworkMultiNic(vcConnection.getVirtualMachineByMoid(sourceVmMoid), nicNetworkMoIdsMap,
                    null, null, true);
        }

        // No snapshot moid is given. The outcome is reported through vcCallback, which is the
        // CreateFullCloneCallback set in the constructor.
        vcConnection.createClone55(vmName,
                sourceVmMoid, /* Source VM MOID */
                null, /* snapshot moid */
                this.folderMoid,
                this.datastoreMoId,
                this.resourcePoolMoId, // is this necessary?
                this.hostMoId,
                isThinProvisioned,
                this.diskMoveOptions,
                this.diskFormat,
                this.grainSizeKb,
                this.vmProfileId,
                this.diskProfileId,
                extraConfig,
                this.orideNumCpu,
                this.orideRamInMB,
                this.orideCoresPerSocket,
                vcCallback,
                (instruction != null) ? instruction.vdcSpecs : null,
                customizationSpecName,
                true); //  Full clone to be 'NOT' linked.
    }

    /**
     * Returns null until handleVcResult has seen a Success status with a non-empty String result.
     */
    public String getResultCloneVmMoId() {
        return this.resultCloneMoId;
    }

    @Override
    protected void handleVcResult(VcTaskStatus status, Object result, VcAction.RetryOperation retryOperation) {
        if (logger.isDebugEnabled()) {
            logger.debug("Perf:CreateFullCloneAction.Done; vmName= {}", vmName);
        }

        // Retry is switched off for every status, so a failed clone is not re-run through
        // retryOperation.
        retryOperation.retry = false;
        if (status == VcTaskStatus.Success) {
            // The null check has to come first because the next message is built eagerly with
            // result.getClass(), which would throw on a null result before Assert.that ran.
            Assert.notNull(result, "Full clone VM's moid is null on success");
            Assert.that(result instanceof String,
                    "Unexpected VC result object, expecting String, got: " + result.getClass().getName());
            this.resultCloneMoId = (String)result;

            // The emptiness check runs after the assignment, so an empty string is already stored
            // in resultCloneMoId when it trips.
            Assert.that(!StringUtils.isEmpty(this.resultCloneMoId), "Empty full clone VM's moid");
            logger.info("Full clone created with moid: {}", this.resultCloneMoId);
            // All updation in DB done outside of Action.
        }
    }
}
