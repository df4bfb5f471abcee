/*
 * Unprimes the internal VMs tied to a master image by building its workflow in two phases. The
 * constructor connects to vCenter from the connection spec, and build creates four links: an
 * internal VM lookup, then three placeholder concurrent actions for the internal template, the
 * replica VMs and the parent VMs. When the lookup finishes, its post-execute callback reads the
 * lookup result, adds UnprimeInternalTemplateTask, UnprimeReplicaTask and
 * UnprimeParentTemplateTask instances into those placeholders, and recomputes total shares. Parent
 * tasks come only from the dependent parent proposals recorded in primeHelper while replicas are
 * handled. An inter-task lock built from the master VM's core properties is set on the task.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.internalvm.PrimeHelper;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.service.AdFault;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UnprimeInternalVmsTask extends Task implements ActionListGenerator {
    private static final Logger logger = Logger.getLogger(UnprimeInternalVmsTask.class);

    // Reused task context
    private final IVcSubsystem vcSubsystem;
    private final ServiceEndPoint srvEndpoint;

    // Input params
    private final ResourcePrimingSpec unprimeSpec;

    // Task objects
    private final InternalVmLookupSpec lookupSpec;
    /**
     * rpMoid and debugSetting are read again by the lookup callback at run time, not only during
     * construction.
     */
    private String rpMoid;
    private DebugSettingHelper debugSetting;

    // Various actions
    private ExecuteMultipleTasksAction dynamicReplicaVmAction;
    /**
     * The three dynamic actions are assigned only by createDynamicActionLink during build, so they
     * are set once the constructor returns and the post-lookup handlers can add tasks to them.
     */
    private ExecuteMultipleTasksAction dynamicInternalTemplateAction;
    private ExecuteMultipleTasksAction dynamicParentVmAction;
    // Helper to store the parent proposals of the handled replica VMs
    private final PrimeHelper primeHelper = new PrimeHelper();

    public UnprimeInternalVmsTask(Request request, ResourcePrimingSpec unprimeSpec, InternalVmLookupSpec lookupSpec, DebugSettingHelper debugSetting) throws CPException {
        super(request);

        Assert.notNull(unprimeSpec, "ResourcePrimingSpec is null");
        this.unprimeSpec = unprimeSpec;

        VcConfig.VcConnectionSpec vcSpec = unprimeSpec.vcConnSpec;
        Assert.notNull(vcSpec, "VcConnectionSpec is null");
        // Boolean.TRUE.equals turns a null parentsDisabled into false.
        VimClientConfig vcConfig = new VimClientConfig(
                vcSpec.vcConnId.urlEndPoint,
                vcSpec.vcConnId.userName,
                vcSpec.password,
                true,
                vcSpec.sslCertThumbprint,
                vcSpec.sslCertThumbprintAlgo,
                vcSpec.computePolicies,
                vcSpec.featureSet,
                Boolean.TRUE.equals(vcSpec.parentsDisabled));
        srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.Other, unprimeSpec.vcConnSpec.vcConnId.urlEndPoint);
        vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);

        // This resource pool moid is passed to every replica task and template helper created
        // after the lookup.
        rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

        Assert.notNull(unprimeSpec.masterVmSpec, "Master VM spec is null");
        Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
        this.lookupSpec = lookupSpec;
        Assert.notNull(debugSetting, "debugSetting is null");
        Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
        this.debugSetting = debugSetting;

        // build must run after lookupSpec, debugSetting and srvEndpoint are assigned, because the
        // lookup and dynamic link creators read them.
        addActionLinks(build(vcSubsystem.getVcVersion()));
        // The lock key comes from the master VM's core properties, fetched through
        // InternalVmLookupUtil with the vCenter subsystem and lookup spec.
        setInterTaskLock(LockManager.createImageLinkLock(InternalVmLookupUtil.getMasterVmCoreProperties(vcSubsystem, lookupSpec), this.getClass()));

        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        // Only initial shares are set because the real sub-tasks do not exist yet; the lookup
        // callback replaces the total once it has added them.
        taskDo.setTotalShares(Util.getInitialSharesForDynamicTask());
        this.setTaskState(taskDo);
    }

    private ActionLink createActionLinkForInternalVmLookup() throws CPException {
        // The lookup runs with UNPRIME behavior, and the final lookupTask variable lets the
        // callback read its results after it has executed.
        final InternalVmLookupTask lookupTask = new InternalVmLookupTask(this.getRequest(), vcSubsystem, lookupSpec,
                true, InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME, null);
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, new InternalVmLookupTask[] {lookupTask}, srvEndpoint);
        ActionLink actionLink = new ActionLink(action, null,
                new PostActionExecute() {
                    @Override
                    public void invoke(Action inheritAction) throws CPException {
                        // When the lookup shows no work, nothing is added and the three
                        // placeholder actions keep only their NoOpTask; the total shares are then
                        // left at the initial value. The template is handled before replicas and
                        // parents, and shares are recomputed after both handlers so every added
                        // task is counted.
                        if (InternalVmLookupUtil.workNeededForPriming(lookupTask, debugSetting.isCheckNeededForDebugState())) {
                            // Add a dynamically generated Internal Template child task to the workflow, if needed.
                            handleInternalTemplateActionPostLookup(lookupTask);
                            // Add replica and parent VM workflow tasks.
                            handleReplicaAndParentVmActionPostLookup(lookupTask);
                            // Update the task state
                            UnprimeInternalVmsTask.this.taskState.setTotalShares(Util.getTotalShares(UnprimeInternalVmsTask.this.getActions()));
                        }
                    }
                }, null);
        return actionLink;
    }

    private void handleInternalTemplateActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
        CPVirtualMachine it = lookupTask.getExistingInternalTemplate();
        if (it != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Handle internal template action post look up for existing Internal Template VM: " + it.getMoid());
            }
            // The AD connection is cached under the template's computer host name before its
            // unprime task is created.
            cacheAdConnectionIfNecessary(it.getComputerHostName(), unprimeSpec.adConnSpec);

            // A fresh helper pairs the requested debug state with this particular template VM,
            // since the task-level debugSetting may carry no VM.
            DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), it);
            ChangeDebugStateAndDisableMethods debugUtil =
                    new ChangeDebugStateAndDisableMethods(this, this.vcSubsystem, debugHelper, this.rpMoid);

            // The template task is added only when the helper reports that a debug state change or
            // method disabling is needed; otherwise the template is left untouched.
            if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
                UnprimeInternalTemplateTask itTask = new UnprimeInternalTemplateTask(this.getRequest(), vcSubsystem,
                        unprimeSpec, debugHelper);
                dynamicInternalTemplateAction.addTask(itTask);
            }
        }
    }

    /**
     * Caches the AD connection spec for the given machine and validates it. A failed validation is only logged,
     * so the workflow keeps running.
     */
    private void cacheAdConnectionIfNecessary(String machineName, AdConfig.AdConnectionSpec adConnSpec) {
        // A missing spec or connection id stops before caching; validation runs only after the
        // spec has been cached.
        if (adConnSpec == null) {
            return;
        }

        if (adConnSpec.adConnId == null) {
            logger.error("AdConnectionSpec is missing connection id.");
            return;
        }

        // Because caching comes before validation, a spec that then fails validation stays cached.
        addAdConnectionSpec(machineName, adConnSpec);

        // Validate the ad connection spec for fqdn.
        try {
            ServiceFactory.getInstance().getAdService().validateAdConnection(adConnSpec, adConnSpec.containerPath);
        } catch (AdFault adf) {
            logger.error("Failed to validate Ad Connection. fqdn=" + adConnSpec.adConnId.fqdn);
        }
    }

    private void handleReplicaAndParentVmActionPostLookup(InternalVmLookupTask lookupTask) throws CPException {
        InternalVmViewGenerator.ProposedInternalVmView proposedView = lookupTask.getProposedView();
        List<InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec> proposedReplicas = proposedView.getProposedReplicaVmSpecs();
        for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedReplicaSpec : proposedReplicas) {
            // process replica VM
            String vmMoid = proposedReplicaSpec.modSpec.getVmMoid();
            // Replica proposals without a VM moid are skipped entirely.
            if (vmMoid != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Handle replica VM action post look up for VM: " + vmMoid);
                }

                CPVirtualMachine replicaVm = null;
                // A replica is handled when its proposal says UNPRIME, or when a debug check is
                // requested and the VM's current debug state differs from the effective input's
                // name; for example, a replica whose proposal is not UNPRIME is still handled if
                // the check is on and its state string is not the input's name.
                boolean isHandleReplicaNeeded = proposedReplicaSpec.modSpec.getDoPrime() == InternalVmViewGenerator.PRIME_BEHAVIOR.UNPRIME;

                // If not true yet, add test to check change in debug state.
                if (!isHandleReplicaNeeded && debugSetting.isCheckNeededForDebugState()) {
                    // The VM is fetched only when the comparison needs it, and that instance is
                    // reused below instead of being fetched a second time.
                    replicaVm = vcSubsystem.getVirtualMachineByMoid(vmMoid);
                    // StringUtils.equals treats null safely, so a VM with a null debug state
                    // counts as different from any input.
                    isHandleReplicaNeeded = !StringUtils.equals(replicaVm.getDebugState(), debugSetting.getEffectiveInput().name());
                }

                if (isHandleReplicaNeeded) {
                    if (replicaVm == null) {
                        replicaVm = vcSubsystem.getVirtualMachineByMoid(vmMoid);
                    }
                    
                    DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), replicaVm);
                    UnprimeReplicaTask subTask = new UnprimeReplicaTask(this.getRequest(), vcSubsystem, vmMoid,
                            rpMoid, debugHelper);

                    // Update prime helper for future references.
                    PrimeHelper.PrimeInfo pInfo = new PrimeHelper.PrimeInfo();
                    // The parent proposals of this replica are recorded so that parent tasks are
                    // derived only from replicas that are actually handled.
                    pInfo.parentProposals = proposedView.getDependentParentVmSpecs(proposedReplicaSpec);
                    primeHelper.addPrimeInfo(pInfo);

                    dynamicReplicaVmAction.addTask(subTask);
                }
            }
        }

        // With an effective input of NA, no parent tasks are added at all, even for handled
        // replicas.
        if (!VcConstants.INTERNAL_VM_DEBUG_STATE.NA.equals(debugSetting.getEffectiveInput())) {
            // process the parent VMs of the handled replica VMs.
            // Note, there is no check at parent level for debug state, since it is implicitly done in replica level.
            for (PrimeHelper.PrimeInfo pInfo : primeHelper.getPrimeInfos()) {
                for (InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec proposedParentSpec : pInfo.parentProposals) {
                    // Parent helpers carry no VM, because no per-parent debug state comparison is
                    // made.
                    DebugSettingHelper debugHelper = new DebugSettingHelper(debugSetting.getEffectiveInput(), null);
                    UnprimeParentTemplateTask subTask = new UnprimeParentTemplateTask(this.getRequest(),
                            vcSubsystem, this.unprimeSpec, proposedParentSpec, debugHelper);
                    dynamicParentVmAction.addTask(subTask);
                }
            }
        }
    }

    private ActionLink createDynamicActionLink(InternalVmType type) throws CPException {
        List<NoOpTask> subTaskList = new ArrayList<>();

        // Sanity check to avoid empty workflow
        subTaskList.add(new NoOpTask(this.getRequest()));

        // Create ExecuteMultipleTasksAction to hold concurrent sub-tasks for the given internal VM type.
        // These tasks are dynamic as they are added after the internal VM lookup.
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this, subTaskList.toArray(new NoOpTask[subTaskList.size()]), srvEndpoint);

        // The type selects which field later receives the dynamic tasks; calling this twice for
        // one type would replace the earlier action, and any other type throws.
        switch (type) {
            case INTERNAL_TEMPLATE:
                dynamicInternalTemplateAction = action;
                break;
            case REPLICA:
                dynamicReplicaVmAction = action;
                break;
            case PARENT:
                dynamicParentVmAction = action;
                break;
            default:
                throw new CPException("Invalid Internal VM type: " + type.name());
        }

        // The link has no callbacks; the sub-tasks live inside the action and are added after the
        // lookup.
        ActionLink actionLink = new ActionLink(action, null, null, null);
        return actionLink;
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        List<ActionLink> links = new ArrayList<>();
        if (version.isCompatibleWith_6_0_0()) {
            // The lookup link is listed before the three placeholders, whose actions its callback
            // fills.
            links.add(createActionLinkForInternalVmLookup());
            links.add(createDynamicActionLink(InternalVmType.INTERNAL_TEMPLATE));
            links.add(createDynamicActionLink(InternalVmType.REPLICA));
            links.add(createDynamicActionLink(InternalVmType.PARENT));
        } else {
            // An incompatible version makes the constructor throw before the lock and task state
            // are set.
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }
        return links;
    }
}
