/*
 * Builds the ordered list of actions that makes an internal template VM from a master VM snapshot.
 * When the debug setting already carries an internal template VM, the list instead only changes
 * that VM's debug state. The constructor checks the priming spec, copies the master VM and
 * snapshot selectors, and works out whether a domain join is needed along with the computer name
 * and machine password. It then calls build with the VC version, registers the links and sets the
 * total progress shares. Each link's pre-execute callback reads task fields when it runs, and
 * post-execute callbacks write fields such as the clone moid, the snapshot moid and the connected
 * domain controller. Later links therefore depend on earlier links having run in list order.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.AddDiskAction;
import com.vmware.daas.cloneprep.action.AddToAdDomainAction;
import com.vmware.daas.cloneprep.action.CreateCloneAction;
import com.vmware.daas.cloneprep.action.CreateSnapshotAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigReplicaForITAction;
import com.vmware.daas.cloneprep.action.RemoveVgpuDeviceAction;
import com.vmware.daas.cloneprep.action.ResetAdDomainAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.action.WaitForInternalTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForInternalVmAction;
import com.vmware.daas.cloneprep.ad.AdOperation;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.ParentDomainJoinInfo;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.GuestInfo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.cloneprep.vcsubsystem.VirtualDisk;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Serves as both the task that owns the links and the generator that builds them. build is called
 * from the constructor, so every field build reads must be assigned before that call.
 */
public class PrepareInternalTemplateTask extends Task implements ProgressUpdateable, ActionListGenerator {

    private static final Logger log = Logger.getLogger(PrepareInternalTemplateTask.class);

    /**
     * Resource priming spec for this task.
     */
    private ResourcePrimingSpec primeSpec;

    /**
     * master vm to use for prepare.
     */
    private String masterVmInstanceUuid;

    /**
     * master vm to use for prepare.
     */
    private String masterVmMoId;

    /**
     * master vm snapshot to use for prepare.
     */
    private String masterVmSnapshotMoId;

    /**
     * snapshot Id used for selecting the snapshot on the master vm.
     */
    private String masterVmSnapshotId;

    /**
     * Snapshot creation time used for selecting the snapshot on the master vm.
     */
    private long masterVmSsCreateTime;

    /**
     * VC subsystem to use for prepare.
     */
    private IVcSubsystem vcSubsystem;

    /**
     * The MoId of Internal Template VM that has been primed.
     */
    private String internalTemplateVmMoId;

    /**
     * The domain controller the AD account action connected to.
     */
    private String connectedAdController;

    /**
     * The MoId of the Internal Template snapshot.
     */
    private String internalTemplateSnapshotmMoId;

    /**
     * the disks that need to be cloned.
     */
    private ProvisioningDiskSpec[] diskSpecs;

    /**
     * The profile id used for the replica.
     */
    private String replicaProfileId;

    /**
     * The name to use for the newly cloned Internal Template vm.
     */
    private String internalTemplateName;

    /**
     * The resource pool mo id for this spec.
     */
    private String rpMoid;

    /**
     * fqdn of domain primed to.
     */
    private String primedFqdn = "";

    /**
     * Computer name in domain used by Internal Template and later inherited by VMs.
     */
    private String guestComputerName = "";


    /**
     * Machine password used by Internal Template and later inherited by VMs.
     */
    private String machinePassword = "";

    /**
     * Contains the debug state effective input and, when updating an existing IT, its vm.
     */
    private DebugSettingHelper debugSetting;

    /**
     * Whether or not we actually need to do domain join stuff
     */
    private boolean needDomainJoin;

    /**
     * Whether it is using IT computer naming mechanism
     */
    private boolean usingItMachineName;

    /**
     * Needs the master VM named by moid or instance uuid, and its snapshot named by id or a
     * positive creation time. Domain join inputs then come from one of three paths. With an
     * existing VM in the debug setting, the join is skipped. With in-band AD operations, the FQDN
     * comes from the AD connection spec, and the name is either the supplied IT machine name or a
     * generated one, with a new password. With out-of-band operations, name, password and FQDN are
     * copied from the parent join info only when name and password are both non-blank.
     */
    public PrepareInternalTemplateTask(
                                       Request request, IVcSubsystem vc, ResourcePrimingSpec inPrimeSpec, DebugSettingHelper inDebugSetting)
            throws CPException {
        super(request);
        Assert.notNull(this.requestId, "Request is null");
        Assert.notNull(vc, "VC subsystem is null");
        Assert.notNull(inPrimeSpec, "Resource Priming spec is null");

        this.primeSpec = inPrimeSpec;
        SourceTemplateSpec masterVmSpec = inPrimeSpec.masterVmSpec;
        Assert.notNull(masterVmSpec, "SourceTemplateSpec is null");
        boolean isVmMoIdSupplied = StringUtils.isNotBlank(masterVmSpec.vmMoId);
        boolean isVmInstanceUuidSupplied = StringUtils.isNotBlank(masterVmSpec.vmInstanceUuid);

        // One selector is enough. When the clone link is built, the moid lookup is used whenever
        // the moid is non-null, otherwise the instance uuid.
        Assert.that(isVmMoIdSupplied || isVmInstanceUuidSupplied, "Both master vm moid and instance uuid not supplied.");

        boolean isSsIdSupplied = StringUtils.isNotBlank(masterVmSpec.snapshotId);
        // A creation time of zero or less counts as not supplied. If both an id and a time are
        // given, the snapshot id is used to find the snapshot.
        boolean isSsCreationTimeSupplied = masterVmSpec.snapshotCreateTime > 0;
        Assert.that(isSsIdSupplied || isSsCreationTimeSupplied,
                    "Both master vm snapshot moid and creation time not supplied.");
        Assert.notNull(inPrimeSpec.cloneDiskSpecs, "ProvisioningDiskSpec is null");

        this.vcSubsystem = vc;
        this.masterVmInstanceUuid = masterVmSpec.vmInstanceUuid;
        this.masterVmMoId = masterVmSpec.vmMoId;
        this.masterVmSnapshotId = masterVmSpec.snapshotId;
        this.masterVmSsCreateTime = masterVmSpec.snapshotCreateTime;
        this.diskSpecs = inPrimeSpec.cloneDiskSpecs;
        this.replicaProfileId = inPrimeSpec.replicaProfileId;
        // computeSpec is read without a check, so the spec must carry a compute spec for
        // construction to succeed.
        this.rpMoid = inPrimeSpec.computeSpec.resourcePoolMoId;
        // The generated name also produces CP_CLONE_UUID later, because the clone pre-execute
        // strips the internal template prefix from it.
        this.internalTemplateName = Util.generateInternalTemplateName();

        Assert.notNull(inDebugSetting, "debugSetting is null");
        Assert.notNull(inDebugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        debugSetting = inDebugSetting;
        // Starts false so that both the existing-VM path and the out-of-band path without complete
        // join info leave out the power-on and wait links.
        needDomainJoin = false;

        // Compute parameters for domain join action particular to cloning
        // If we're using an existing vm as IT, skip this altogether
        if (debugSetting.getVm() == null) {
            // When the AD operation is out of band, the domain join info comes from the spec instead
            if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
                // Set true on every in-band new-template path. build then also adds the power-on
                // and wait-for-template links.
                needDomainJoin = true;

                // We're creating a brand new VM as IT, so we need to do a domain join.
                Assert.notNull(inPrimeSpec.adConnSpec, "AdConnection Spec is null");
                Assert.notNull(inPrimeSpec.adConnSpec.adConnId, "AdConnectionId is null");
                // adConnId must be non-null, as asserted above; its FQDN is later written as
                // GUESTINFO_PRIMED_DOMAIN.
                this.primedFqdn = inPrimeSpec.adConnSpec.adConnId.fqdn;

                // User provides a machine name (customization type=Domain Join)
                if (StringUtils.isNotEmpty(inPrimeSpec.itMachineName)) {
                    this.guestComputerName = inPrimeSpec.itMachineName;
                    // Recorded as "1" in CP_IT_PRIMING_COMPUTER_ACCOUNT. build makes the same
                    // choice from itMachineName and resets the existing account instead of
                    // creating one.
                    usingItMachineName = true;
                } else {
                    this.guestComputerName = generateComputerAccountName();
                    // A generated name means build adds a create-account link, and
                    // CP_IT_PRIMING_COMPUTER_ACCOUNT is written as "0".
                    usingItMachineName = false;
                }

                // The Linux flag comes from the advanced config and is passed to password
                // generation. The clone pre-execute derives it again to write LINUX_VM.
                boolean isLinux = Util.isLinuxVm(inPrimeSpec.advancedConfig);
                this.machinePassword = AdOperation
                        .generateComputerAccountDomainPassword(isLinux);
            } else {
                ParentDomainJoinInfo djoinInfo = inPrimeSpec.parentDjoinInfo;
                // Unpack domain join information from the spec; if it is missing,
                // needDomainJoin stays false
                if ((djoinInfo != null) && 
                        StringUtils.isNotBlank(djoinInfo.computerName) && 
                        StringUtils.isNotBlank(djoinInfo.machinePassword)) {
                    
                    // In this out-of-band case no AD account links are built, but the power-on and
                    // wait links still are, because this flag is true.
                    needDomainJoin = true;
                    this.primedFqdn = djoinInfo.fqdn;
                    this.guestComputerName = djoinInfo.computerName;
                    this.machinePassword = djoinInfo.machinePassword;
                }
            }
        }

        // initialize the action links
        addActionLinks(build(this.vcSubsystem.getVcVersion()));

        // update task state do and set back to task
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(),
                                                 this.getClass().getSimpleName());
        // The shares are summed over the actions just registered by addActionLinks, so this has to
        // come after that call.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));
        // The task state gets a random id and the class's simple name.
        setTaskState(taskDo);
    }

    public String getInternalTemaplateMoId() {
        // Null until the clone link's post-execute has stored the moid of the cloned VM.
        return this.internalTemplateVmMoId;
    }

    public String getInternalTemaplateSnapshotMoId() {
        // Null until the snapshot link's post-execute has run.
        return this.internalTemplateSnapshotmMoId;
    }

    /*
     * Since we are here trying to create ad accounts on the fly, we don't let
     * the name start with a number, so we generate a name starting with
     * letters, at most 15 characters long. "it" here stands for Internal Template.
     */
    private String generateComputerAccountName() {
        int uuidInt = UUID.randomUUID().toString().hashCode();
        // Math.abs(Integer.MIN_VALUE) stays negative and would put a minus sign into the name, so
        // that hash value is drawn again.
        while (uuidInt == Integer.MIN_VALUE) {
            uuidInt = UUID.randomUUID().toString().hashCode();
        }
                
        // Example: a hash of -1234567890 gives "it1234567890", which is 12 characters and within
        // the 15-character limit.
        String uuid = "it" + Math.abs(uuidInt);
        if (uuid.length() > 15) {
            uuid = uuid.substring(0, 15);
        }

        return uuid;
    }

    /**
     * Creates a new AD computer account in the spec's container path, using the task's computer
     * name and password and a description that names the internal template. Its post-execute
     * stores the controller the action connected to. The following link writes that controller
     * into the VM's extra config.
     */
    private ActionLink constructActionLinkForAddAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        Assert.notNull(adConnSpec.containerPath, "Ad spec contains null container path");
        Action addAction = null;

        final AddToAdDomainAction createAdAcctAction = new AddToAdDomainAction(this,
                                    adConnSpec, adConnSpec.containerPath, this.guestComputerName,
                                    this.machinePassword, "Internal Template account. Can be deleted if vm "
                                                            + this.internalTemplateName + " does not exist in the VC");

        addAction = createAdAcctAction;
        // get the preferred controller
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                // This reads the controller from the action instance built here, not from the
                // inherited action passed to invoke.
                PrepareInternalTemplateTask.this.connectedAdController =
                                        createAdAcctAction.getConnectedAdController();
            }
        };

        ActionLink actionLink = new ActionLink(addAction, null, cachePreferredAD, null);
        return actionLink;
    }

    /**
     * Used when the user supplied the machine name: instead of creating an account, it resets the
     * named account with the task's password. Like the add link, its post-execute records the
     * connected controller for the extra-config link that follows. Unlike the add link, this one
     * does not assert the container path.
     */
    private ActionLink constructActionLinkForResetAdAcct(final AdConfig.AdConnectionSpec adConnSpec) {
        Assert.notNull(adConnSpec, "Ad spec is null");
        final ResetAdDomainAction resetAdAcctAction = new ResetAdDomainAction(this,
                adConnSpec, adConnSpec.containerPath, this.guestComputerName, this.machinePassword);

        // get the preferred controller
        PostActionExecute cachePreferredAD = new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                PrepareInternalTemplateTask.this.connectedAdController =
                        resetAdAcctAction.getConnectedAdController();
            }
        };

        ActionLink actionLink = new ActionLink(resetAdAcctAction, null, cachePreferredAD, null);
        return actionLink;
    }

    /**
     * Writes the controller captured by the preceding add or reset link into
     * GUESTINFO_PREFERRED_DC on the template VM. The pre-execute reads both the controller and
     * internalTemplateVmMoId at run time, after the clone and AD links have filled them, not at
     * build time.
     */
    private ActionLink constructActionLinkForAddConnectedADControllerInfo() throws CPException {
        UpdateExtraConfigAction addPreferredADAction =
                new UpdateExtraConfigAction(this, this.vcSubsystem, this.rpMoid);


        ActionLink actionLink = new ActionLink(addPreferredADAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                Map<VcConstants.ExtraConfigKey, String> xconfigToAdd = new HashMap<VcConstants.ExtraConfigKey, String>();
                xconfigToAdd.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, PrepareInternalTemplateTask.this.connectedAdController);

                CPVirtualMachine internalTempalteVm = PrepareInternalTemplateTask.this.vcSubsystem
                .getVirtualMachineByMoid(PrepareInternalTemplateTask.this.internalTemplateVmMoId);

                return new UpdateExtraConfigAction.ExecuteParam(internalTempalteVm, xconfigToAdd, null);
            }
        }, null, null);

        return actionLink;
    }


    /**
     * Clone the Internal Template vm off of the master vm snapshot, using the
     * priming specs.
     */
    private ActionLink constructActionLinkForCreateLinkClone() throws CPException {
        // Runs while build executes inside the constructor, so the master VM and its snapshot are
        // resolved when the task is created, not when the link runs.
        CPVirtualMachine masterVm =
                this.masterVmMoId != null ? this.vcSubsystem.getVirtualMachineByMoid(this.masterVmMoId)
                        : this.vcSubsystem.getVirtualMachineByInstanceUUID(this.masterVmInstanceUuid);

        if (masterVm == null) {
            throw new CPException("Failed to retrieve master VM. "
                    + (this.masterVmMoId != null ? " moid = " + this.masterVmMoId
                            : " instance uuid = " + this.masterVmInstanceUuid));
        }

        // cache the master vm moid
        this.masterVmMoId = masterVm.getMoid();

        // snapshot
        SnapshotTree ssTree = null;
        // A non-blank snapshot id takes precedence; the creation time is used only when the id is
        // blank.
        if (StringUtils.isNotBlank(this.masterVmSnapshotId)) {
            ssTree = masterVm.findSnapshotById(this.masterVmSnapshotId);
        } else {
            ssTree = masterVm.findSnapshotByCreationTime(this.masterVmSsCreateTime);
        }

        if (ssTree == null) {
            throw new CPException("Failed to retrieve master Vm snapshot.  snapshot id = "
                    + this.masterVmSnapshotId + ", creation time = " + this.masterVmSsCreateTime);
        }
        // The snapshot moid feeds the clone source, the agent customization flag lookup and the
        // guest OS type used by the add-disk link.
        this.masterVmSnapshotMoId = ssTree.getMoid();

        // The delta disk format reported for the master's system base disk on this snapshot
        // decides the clone's child disk format.
        String formatString =
                this.vcSubsystem.getSnapshotByMoid(this.masterVmSnapshotMoId).getSystemBaseDiskDeltaDiskFormat(masterVm);
        // find the DeltaDiskFormat
        VirtualDisk.DeltaDiskFormat format = VirtualDisk.DeltaDiskFormat.redoLogFormat;
        // Matched against enum names ignoring case. A string that matches none, including null,
        // leaves redoLogFormat in place.
        for (VirtualDisk.DeltaDiskFormat deltaFormat : VirtualDisk.DeltaDiskFormat.values()) {
            if (deltaFormat.name().equalsIgnoreCase(formatString)) {
                format = deltaFormat;
                break;
            }
        }

        String bestDatastore = null;

        // By default create IT on same datastore as master
        Boolean createItOnBestDatastore = false;
        if (this.primeSpec.advancedConfig != null && this.primeSpec.advancedConfig.configMap != null) {
            // Boolean.valueOf is true only for "true" in any case, so a missing key or any other
            // value keeps the master's datastore.
            createItOnBestDatastore = Boolean.valueOf((String) this.primeSpec.advancedConfig.configMap.get("create.it.on.best.datastore"));
        }

        if (createItOnBestDatastore) {
            // With the option on, storageSpec must be present; the best of its clone datastores is
            // picked by the VC subsystem.
            bestDatastore = this.vcSubsystem.getBestDatastore(this.primeSpec.storageSpec.cloneDatastoreMoIds).getMoid();
        } else {
            bestDatastore = masterVm.getSystemBaseDiskDatastoreMoId();
        }

        // for internal template, if master vm's datastores are not accessible in the target cluster, then
        // use the same resource pool as master vm, instead of the one specified by primeSpec
        boolean isMasterDSAccessible = true;
        // When no cluster is found for the resource pool, the set is empty, so the containment
        // check fails unless the master reports no datastores.
        CPComputeResource clusterForTargetRP = this.vcSubsystem.getClusterForResourcePool(this.rpMoid);
        Set<String> targetRPDS = clusterForTargetRP != null?clusterForTargetRP.getDatastores():new HashSet<String>();
        List<String> masterVmDS = Arrays.asList(masterVm.getDatastores());

        // Example: target cluster datastores {ds1, ds2} and master datastores {ds1, ds3} fail
        // containsAll, so itRpMoId and networkMoIds both stay null for the clone.
        if (!targetRPDS.containsAll(masterVmDS)) {
            isMasterDSAccessible = false;
            if (log.isDebugEnabled()) {
                log.debug("Internal Template with master {} with datastores {}. " +
                		"one or more DS of masterVM not accessible in the target cluster. " +
                		"Using same resource pool as master", new Object[]{masterVmMoId, masterVmDS});
            }
        }

        String itRpMoId = null;
        String[] networkMoIds = null;
        if (isMasterDSAccessible) {
            itRpMoId = this.rpMoid;
            // Network moids are copied in spec order, only when the master's datastores are
            // reachable and the spec lists at least one network.
            if (this.primeSpec.networkSpecs != null && this.primeSpec.networkSpecs.length != 0) {
                networkMoIds = new String[this.primeSpec.networkSpecs.length];
                for (int i = 0; i < networkMoIds.length; i++) {
                    networkMoIds[i] = this.primeSpec.networkSpecs[i].networkMoId;
                }
            }
        }

        // The clone uses new child disk backing on the chosen datastore, the matched delta format,
        // and the replica profile id in both profile positions.
        final CreateCloneAction createInternalTeamplateAction = new CreateCloneAction(this,
                this.vcSubsystem, this.internalTemplateName, bestDatastore, itRpMoId, null,
                VirtualDisk.RelocateDiskMoveOptions.createNewChildDiskBacking, format, 4, 
                this.replicaProfileId, this.replicaProfileId, null, null, null, networkMoIds);

        // The pre-execute builds the extra config only when the clone runs, so values set after
        // build, such as a preferred DC from advanced config, are included.
        ActionLink actionLink = new ActionLink(createInternalTeamplateAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                // initialize internal template vm Xconfig
                Map<VcConstants.ExtraConfigKey, String> xconfig = VcUtil.seedClonePrepExtraConfig();

                // mark the VM to be an internal template
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT, "1");
                // A new template starts marked as not forked on either path.
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_FORKED, "0");
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_NGAFORK, "0");

                
                // The three error fields start at the shared default error value so the guest has
                // entries to overwrite.
                String defaultVal = VcConstants.ExtraConfigKey.getDefaultErrorValue();
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CATEGORY, defaultVal);
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_CODE, defaultVal);
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_ERROR_DESCRIPTION, defaultVal);
                      
                // have guest agent do customization on first boot
                int flags = getAgentCustomizationFlags();
                // The flags key is written only when some flag is set, so with no sysprep
                // customization it is left out.
                if (0 != flags) {
                    xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS, String.valueOf(flags));
                }

                // store master meta data
                InternalVmLookupUtil.MasterVmProperties masterProps = InternalVmLookupUtil.getMasterVmProperties(
                		vcSubsystem, InternalVmLookupUtil.fromPrimingSpec(primeSpec), InternalVmType.INTERNAL_TEMPLATE);
                // Master metadata is looked up from the priming spec and stored in flattened basic
                // form.
                xconfig.put(VcConstants.ExtraConfigKey.CP_MASTER_META_DATA, masterProps.flattenBasic());

                // User provides a machine name (customization type=Domain Join)
                xconfig.put(VcConstants.ExtraConfigKey.CP_IT_PRIMING_COMPUTER_ACCOUNT, usingItMachineName ? "1" : "0");
                

                // computer name for the guest
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_HOSTNAME,
                        PrepareInternalTemplateTask.this.guestComputerName);

                // replace removes every occurrence of the prefix, leaving the generated remainder
                // of the template name as the clone uuid.
                String cloneUuid = PrepareInternalTemplateTask.this.internalTemplateName.replace(Util.getInternalTemplatePrefix(), "");
                xconfig.put(VcConstants.ExtraConfigKey.CP_CLONE_UUID, cloneUuid);

                // construct the salted password
                Util.constructMachinePassword(
                        PrepareInternalTemplateTask.this.machinePassword,
                        PrepareInternalTemplateTask.this.guestComputerName, cloneUuid, xconfig);

                // the name of the domain this VM is primed to
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PRIMED_DOMAIN, PrepareInternalTemplateTask.this.primedFqdn);

                // guest customization is still pending
                xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_IT_CUSTOMIZE_STATE, VcConstants.GUEST_CUSTOMIZATION_STATE.pending.name());

                // add debug state xconfig
                if (PrepareInternalTemplateTask.this.debugSetting.getEffectiveInput() != VcConstants.INTERNAL_VM_DEBUG_STATE.NA) {
                    // With the debug input NA, no debug state key is written for the new template.
                    xconfig.put(VcConstants.ExtraConfigKey.INTERNAL_VM_DEBUG_STATE,
                            PrepareInternalTemplateTask.this.debugSetting.getEffectiveInput().name());
                }
                
                // take the preferred DC from the advanced config when the AD operation is out of band
                if (PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null &&
                        PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null &&
                        ClonePrepContext.get().isOutOfBandAdOperation()) {
                    // Only on the out-of-band path does this overwrite connectedAdController from
                    // the advanced config key. An empty or missing value writes nothing.
                    PrepareInternalTemplateTask.this.connectedAdController = 
                            (String) PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get("guestinfo.preferredDC");
                    if (StringUtils.isNotEmpty(PrepareInternalTemplateTask.this.connectedAdController)) {
                        xconfig.put(VcConstants.ExtraConfigKey.GUESTINFO_PREFERRED_DC, PrepareInternalTemplateTask.this.connectedAdController);
                    }
                }

                // The master VM debug mode key is written as an empty string on every new
                // template.
                xconfig.put(VcConstants.ExtraConfigKey.MASTER_VM_DEBUG_MODE, "");

                // Need to know whether guest OS is Windows or Linux
                boolean isLinuxVm = Util.isLinuxVm(
                        PrepareInternalTemplateTask.this.primeSpec.advancedConfig);
                // Written as "true" or "false".
                xconfig.put(VcConstants.ExtraConfigKey.LINUX_VM, Boolean.toString(isLinuxVm));
                
                // If request asks to enable the disk hotplug API, pass the setting on
                if (PrepareInternalTemplateTask.this.primeSpec.advancedConfig != null && 
                        PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap != null) {
                    String hotplug = (String) PrepareInternalTemplateTask.this.primeSpec.advancedConfig.configMap.get("devices.hotplug");
                    // The hotplug value from advanced config is copied through unchanged when it
                    // is non-empty.
                    if (StringUtils.isNotEmpty(hotplug)) {
                        xconfig.put(VcConstants.ExtraConfigKey.DEVICES_HOTPLUG, hotplug);
                    }
                }
                
                // Gather the keys of the master vm's disks
                VirtualDevice[] devices = masterVm.getCurrentDevices();
                // Example: devices with keys 2000 (disk), 4000 (network card) and 2001 (disk) give
                // "2000,2001". If none of the devices is a virtual disk, the key is not written.
                if (devices != null && devices.length != 0) {
                    String virtualDiskKeys = Arrays
                        .stream(devices)
                        .filter(d -> d instanceof com.vmware.vim25hic.VirtualDisk)
                        .map(d -> Integer.toString(d.getKey()))
                        .collect(Collectors.joining(","));
                    if (virtualDiskKeys.length() > 0) {
                        xconfig.put(VcConstants.ExtraConfigKey.DEVICES_OSDISKKEYS, virtualDiskKeys);
                    }
                }
                // The folder moid may be null when no internal template folder exists for the
                // resource pool.
                return new CreateCloneAction.ExecuteParam(PrepareInternalTemplateTask.this.masterVmMoId,
                        PrepareInternalTemplateTask.this.masterVmSnapshotMoId,
                        getInternalTemplateFolderMoId(), xconfig);
            }

        }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                // retrieve the cloned vm.
                CreateCloneAction effectiveAction =
                        (CreateCloneAction) createInternalTeamplateAction
                                .getEffectiveAction(inheritAction);
                // Every later link reads this moid in its own pre-execute, so none of them can run
                // before this post-execute has.
                PrepareInternalTemplateTask.this.internalTemplateVmMoId =
                        effectiveAction.getResultCloneVmMoId();
            }
        }, null);

        return actionLink;
    }

    /**
     * Removes vGPU passthrough devices from the clone. The moid is read in the pre-execute because
     * it exists only after the clone link.
     */
    private ActionLink constructActionLinkForRemovePassthruDevice() throws CPException {
        RemoveVgpuDeviceAction removePassthruAction = new RemoveVgpuDeviceAction(this,
                this.vcSubsystem, this.rpMoid);

        ActionLink actionLink = new ActionLink(removePassthruAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new RemoveVgpuDeviceAction.ExecuteParam(
                        PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Only disk specs with attachableDiskInfo are attached. When there are none, null is returned,
     * and build adds that result to the list as it is.
     */
    private ActionLink constructActionLinkForAddDisks() {
        List<ProvisioningDiskSpec> addDiskSpecs = new ArrayList<>();

        // Create the list of specs
        for (ProvisioningDiskSpec spec : this.diskSpecs) {
            // only disks with attachableDiskInfo are added
            if (spec.attachableDiskInfo != null) {
                addDiskSpecs.add(spec);
            }
        }

        // if there are no disks to add, simply return null
        if (addDiskSpecs.isEmpty()) {
            return null;
        }

        final AddDiskAction addDiskAction = new AddDiskAction(this, this.vcSubsystem,
                addDiskSpecs, false, this.rpMoid);
        ActionLink actionLink = new ActionLink(addDiskAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                // retrieve the internal Template vm.
                CPVirtualMachine internalTemplateVm = vcSubsystem
                        .getVirtualMachineByMoid(internalTemplateVmMoId);
                // The clone moid stored by the clone link must resolve to a VM here, otherwise the
                // action fails with the moid in the message.
                if (internalTemplateVm == null) {
                    throw new CPException("Failed to retrieve Internal Template VM with moid: "
                            + PrepareInternalTemplateTask.this.internalTemplateVmMoId);
                }

                // The guest OS type is read from the master snapshot, not from the clone.
                GuestInfo.GuestOsType osType = GuestInfo.getOsTypeFromShapshot(PrepareInternalTemplateTask.this.vcSubsystem, PrepareInternalTemplateTask.this.masterVmSnapshotMoId);
                return new AddDiskAction.ExecuteParam(internalTemplateVm, osType);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Toggles protection on the new template VM with the internal-template list of disabled
     * methods. The pre-execute passes the clone moid, a ten-second span and true.
     */
    private ActionLink constructProtectVmActionForNewVm(boolean enable) {
        String[] disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;

        final ToggleProtectEntityAction protectVmAction =
                new ToggleProtectEntityAction(this, this.vcSubsystem, MoType.VIRTUAL_MACHINE, enable,
                disabledMethods, this.rpMoid);

        ActionLink actionLink = new ActionLink(protectVmAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new ToggleProtectEntityAction.ExecuteParam(internalTemplateVmMoId,
                        TimeSpan.fromSeconds(10), true);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * The action is built with the template name and the moid is supplied at run time, so power-on
     * targets the VM the clone link created.
     */
    private ActionLink constructActionLinkForPowerOn() {
        final PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcSubsystem,
                                            this.internalTemplateName, false, this.rpMoid);

        ActionLink actionLink = new ActionLink(powerOnAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new PowerOnVmAction.ExecuteParam(internalTemplateVmMoId);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Waits on the clone's moid. The parameter type is the general internal VM wait parameter.
     */
    private ActionLink constructActionLinkForWaitForTemplate() {
        final WaitForInternalTemplateAction waitIT = new WaitForInternalTemplateAction(this,
                vcSubsystem, this.rpMoid);
        ActionLink actionLink = new ActionLink(waitIT, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new WaitForInternalVmAction.ExecuteParam(PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Create internal template snapshot.
     */
    private ActionLink constructActionLinkForSnapshotCreation() throws CPException {
        // Snapshot name and description are both fixed. The post-execute stores the resulting
        // snapshot moid for the getter.
        final CreateSnapshotAction createSnapshotAction =
                new CreateSnapshotAction(this, this.vcSubsystem, "internal-template-snapshot",
                        "internal-template-snapshot", this.rpMoid);

        ActionLink actionLink = new ActionLink(createSnapshotAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new CreateSnapshotAction.ExecuteParam(
                        PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            }
        }, new PostActionExecute() {
            @Override
            public void invoke(Action inheritAction) throws CPException {
                CreateSnapshotAction effectiveAction =
                        (CreateSnapshotAction) createSnapshotAction.getEffectiveAction(inheritAction);
                // Read from the effective action for the inherited action, so the stored moid is
                // the one that action reports.
                PrepareInternalTemplateTask.this.internalTemplateSnapshotmMoId =
                        effectiveAction.getResultSnapshotMoId();
            }
        }, null);

        return actionLink;
    }


    /**
     * Reconfigures the template against its matching replica. build adds it only when the VC
     * feature set lacks DISABLE_METHODS.
     */
    private ActionLink constructReconfigMatchingReplicaForNewIT() {
        final ReconfigReplicaForITAction reconfigReplicaForITAction = new ReconfigReplicaForITAction(
                                                                                                      this, this.vcSubsystem, this.rpMoid);
        ActionLink actionLink = new ActionLink(reconfigReplicaForITAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
                return new ReconfigReplicaForITAction.ExecuteParam(
                        PrepareInternalTemplateTask.this.internalTemplateVmMoId);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Looks up the internal template folder by name under the task's resource pool. Returns null
     * when there is none.
     */
    private String getInternalTemplateFolderMoId() throws CPException {
        CPFolder folder =
                this.vcSubsystem.getFolderForRPByName(Util.getInternalTemplateFolderName(),
                                                      this.rpMoid);
        return (folder != null) ? folder.getMoid() : null;
    }

    /**
     * A null spec or null customization type counts as not sysprep; "SYSPREP" and "sysprep" both
     * count.
     */
    private boolean isSysprepCustomization(SourceTemplateSpec spec) {
        if (spec == null) {
            return false;
        }
        
        if ("sysprep".equalsIgnoreCase(spec.customizationType)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Example: sysprep sets 0x80, and a snapshot value of "3" then gives 0x83, which is 131.
     * Without sysprep the result is 0 and the snapshot is not queried.
     */
    private int getAgentCustomizationFlags() {
        int flags = 0;

        if (isSysprepCustomization(this.primeSpec.masterVmSpec)) {
            flags |= 0x80;
        }

        if (0 != flags) {
            String strFlags = null;
            try {
                // Reads the flags key from the master snapshot's extra config.
                // masterVmSnapshotMoId is already set because this runs from the clone
                // pre-execute.
                strFlags = this.vcSubsystem.getSingleProperty(
                        this.masterVmSnapshotMoId,
                        MoType.SNAPSHOT,
                        "config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_AGENT_CUSTOMIZATION_FLAGS
                                + "\"].value", String.class);
                
                // A null string also throws NumberFormatException here, which logs it as an
                // invalid flag.
                flags |= Integer.valueOf(strFlags);
            } catch (Exception e) {
                // On any failure the 0x80 bit is kept. An unexpected-result exception from the VC
                // subsystem is passed over without a log entry.
                if (e instanceof NumberFormatException) {
                    log.warn("Invalid agent customization flag \"{}\" found at snapshot {}", new Object[]{strFlags, this.masterVmSnapshotMoId, e});
                } else if (!(e instanceof CPVcUnexpectedResultException)) {
                    log.warn("Failed to get agent customization flags from snapshot {}", new Object[]{this.masterVmSnapshotMoId, e});
                }
            }
        }

        return flags;
    }

    /**
     * Internal Template workflow:
     * -- create link clone (clone started in powered off state)
     * -- remove passthrough devices
     * -- add disks
     * -- add or reset ad acct and record the preferred DC
     * -- power on Internal Template vm
     * -- wait for agent to initialize Internal Template
     * -- snapshot Internal Template
     * -- protect Internal Template vm
     * -- reconfig vm with matching replica
     */
    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        // Links run in list order, and each one reads fields written by the ones before it, so
        // reordering these adds changes what the later links see.
        List<ActionLink> links = new ArrayList<ActionLink>();

        // VC versions not compatible with 6.0.0 get CPUnsupportedVcVersionException instead of a
        // list.
        if (version.isCompatibleWith_6_0_0()) {
            // update an Internal Template VM
            if (this.debugSetting.getVm() != null) {
                if (log.isDebugEnabled()) {
                    log.debug("Change debug state for existing Internal Template VM: "
                            + this.debugSetting.getVm().getMoid() + " from "
                            + this.debugSetting.getVm().getDebugState() + " to: "
                            + this.debugSetting.getEffectiveInput());
                }

                // At this point we just need to change debug state.
                ChangeDebugStateAndDisableMethods debugUtil =
                        new ChangeDebugStateAndDisableMethods(this, this.vcSubsystem,
                        this.debugSetting, this.rpMoid);

                // The debug helper's links replace the whole workflow, so an existing VM is not
                // cloned, joined or snapshotted.
                links.addAll(debugUtil.build(this.vcSubsystem.getVcVersion()));
            } else {

                // create a new Internal Template
                if (log.isDebugEnabled()) {
                    log.debug("Create a new Internal Template. "
                            + (VcConstants.INTERNAL_VM_DEBUG_STATE.NA
                                    .equals(debugSetting.getEffectiveInput()) ? "Will not set debug state to "
                                    : "Set debug state to ")
                                    + this.debugSetting.getEffectiveInput());
                }

                // clone internal template off the master vm snapshot
                links.add(constructActionLinkForCreateLinkClone());

                // Internal Template disks
                links.add(constructActionLinkForRemovePassthruDevice());
                // May add null when the spec has no attachable disks.
                links.add(constructActionLinkForAddDisks());

                // create or reset the AD account for Internal Template unless the AD operation is out of band.
                if (!ClonePrepContext.get().isOutOfBandAdOperation()) {
                    
                	// User provides a machine name (customization type=Domain Join)
                	if(StringUtils.isNotEmpty(this.primeSpec.itMachineName)) {
                		// Reset follows the constructor's choice: a supplied machine name means
                		// its account is reset rather than created.
                		links.add(constructActionLinkForResetAdAcct(this.primeSpec.adConnSpec));
                	}
                	else {
                		// Assumes adConnSpec and its container path are present; the in-band
                		// constructor path asserted the spec but not the path.
                		links.add(constructActionLinkForAddAdAcct(this.primeSpec.adConnSpec));
                	} 
                    // add preferred DC in Internal Template guest info
                    links.add(constructActionLinkForAddConnectedADControllerInfo());
                }

                // Without a domain join the VM is not powered on, so the snapshot is taken of the
                // clone as it was created.
                if (this.needDomainJoin) {
                    links.add(constructActionLinkForPowerOn());
                    links.add(constructActionLinkForWaitForTemplate());
                }

                // snapshot the vm
                links.add(constructActionLinkForSnapshotCreation());

                // methods stay enabled only if debug is "On"
                boolean enableMethods = this.debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON;
                // Only debug state ON leaves the protected methods enabled; OFF and NA both
                // disable them.
                ActionLink protectVm = constructProtectVmActionForNewVm(enableMethods);
                links.add(protectVm);

                // set matching replica on the newly cloned internal template when disabling methods is not supported
                if (!Feature.DISABLE_METHODS.isSupported(this.vcSubsystem.getFeatureSet())) {
                    // The replica reconfiguration is added only when the VC cannot disable
                    // methods.
                    links.add(constructReconfigMatchingReplicaForNewIT());
                }
            }
        } else {
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }

        // In the new-template path the list holds the clone, device, disk, optional AD, optional
        // power-on and wait, snapshot, protect and optional replica links, in that order.
        return links;
    }
}
