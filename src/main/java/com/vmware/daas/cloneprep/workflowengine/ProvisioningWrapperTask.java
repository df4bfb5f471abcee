/*
 * Builds the action links that the clone creation, recreation and resync workflows share, around
 * one piece of shared state, the existingView field. The lookup link runs an InternalVmLookupTask
 * and, once it has executed, stores the resulting view in existingView. The clone link's
 * pre-execute hook then reads that view to choose an internal VM link, and from it a replica VM,
 * parent VM, host and clone datastore, which it sets on a CreateSingleCloneTask. The lookup link
 * must therefore execute before any clone link's hook runs, or existingView is still null. Helpers
 * also turn advanced config into a LinkFilter and copy a resync spec into a provisioning spec.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.LinkFilter;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator.PRIME_BEHAVIOR;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.CloneResyncSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint.ServiceEndPointType;

import java.util.List;
import java.util.Map;

/**
 * The ProvisioningWrapperTask is used for getting workitems required for
 * common actions across all provisioning workflows (clone creation, clone
 * recreation and resync). These actions include the task to lookup internal
 * VMs, and the task to create the single clone workitem
 */
public abstract class ProvisioningWrapperTask extends Task implements
        ActionListGenerator {
    /*
     * VC subsystem for dealing with VC specific constructs
     */
    protected final IVcSubsystem vcSubsystem;

    /*
     * Lookup spec for parent vm
     */
    protected InternalVmLookupSpec lookupSpec;

    /*
     * Internal vm view of a given parent vm
     */
    protected ExistingInternalVmView existingView;

    /**
     * When true, the clone hook picks from all links or from the vGPU-expanded links and never
     * reads the host end; when false, it uses full links sorted by datastore and requires a parent
     * VM and host.
     */
    protected final boolean isLC;

    public ProvisioningWrapperTask(Request request,
            IVcSubsystem vc, boolean isLC) throws CPException {
        super(request);

        // The subsystem is checked once here because every link built below calls it for its
        // service URL or for link selection.
        Assert.notNull(vc, "VC subsystem is null");
        this.vcSubsystem = vc;

        this.isLC = isLC;
    }

    /**
     * Creates an ActionLink corresponding to an InternalVmLookupTask
     * @return an action link for looking up internal vms
     * @throws CPException
     */
    protected ActionLink createActionLinkForInternalVmsLookup()
            throws CPException {
        // For clone provisioning task,
        // initialize the primeBehavior to noop
        final InternalVmLookupTask lookupTask =
                new InternalVmLookupTask(getRequest(), vcSubsystem, lookupSpec, false,
                        PRIME_BEHAVIOR.NO_OP, null);
        // The lookup runs as a child task of an ExecuteMultipleTasksAction owned by this task,
        // against the VC service URL as an endpoint of type Other.
        ServiceEndPoint srvEndpoint = new ServiceEndPoint(
                ServiceEndPointType.Other, vcSubsystem.getServiceUrl());

        // Creating complex action for lookup task
        ExecuteMultipleTasksAction complexAction = new ExecuteMultipleTasksAction(
                this, new Task[] { lookupTask }, srvEndpoint);

        // Creating complex action link for lookup task
        ActionLink complexActionLink = new ActionLink(complexAction, null,
                new PostActionExecute() {
                    @Override
                    public void invoke(Action inheritAction)
                            throws CPException {
                        // The view exists only after the lookup action has executed, so it is
                        // captured in the post-execute callback rather than when the link is
                        // built; the assert stops the workflow here instead of letting clone hooks
                        // fail later on a null view.
                        existingView = lookupTask.getExistingView();
                        Assert.notNull(existingView,
                                "InternalVmLookupTask failed to retrieve the interal vm view");
                    }
                }, null);

        return complexActionLink;
    }

    /**
     * The given task owns the action, while the CreateSingleCloneTask is built from this wrapper's
     * request, subsystem and isLC flag; every placement decision is deferred to the pre-execute
     * hook so that it sees the view the lookup link has filled in.
     */
    protected ActionLink createActionLinkForCreateSingleCloneTask(Task task,
            final CloneProvisioningSpec provSpec, final SingleCloneCreationSpec singleCloneCreationSpec) throws CPException {

        // Creating the single clone task
        final CreateSingleCloneTask createSingleCloneTask =
                new CreateSingleCloneTask(this.request, this.vcSubsystem, this.isLC,
                        provSpec, singleCloneCreationSpec);

        ServiceEndPoint srvEndpoint = new ServiceEndPoint(
                ServiceEndPointType.Other, this.vcSubsystem.getServiceUrl());

        // Creating complex action for clone task
        ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(
                task, new CreateSingleCloneTask[] { createSingleCloneTask },
                srvEndpoint);

        ActionLink actionLink = new ActionLink(action, new PreActionExecute() {

            @Override
            public ActionInParam invoke()
                    throws CPException {
                // The filter is built at execution time from the clone's own advanced config and
                // from whether the view uses tiering, so each clone can carry its own vGPU
                // settings.
                LinkFilter filter = getFilterForCloning(
                        createSingleCloneTask.getAdvConfig(), existingView.isTieringUsed());

                // If isLC is true and vGPU is enabled, the expanded vGPU links are used; if isLC
                // is true without vGPU, all links; otherwise the full links reverse sorted by
                // datastore.
                final List<InternalVmLink> fullLinks = isLC ?
                        (filter.useVgpu ? existingView.getExpandedLinksForLC_VGPUS() : existingView.getAllLinks()) :
                        existingView.getFullLinksReverseSortedByDS();
                Assert.notNullOrEmpty(fullLinks,
                        "No full links for internal VMs found");

                // The clone task receives the filter and the candidate list as well as the chosen
                // link, so it can see the alternatives that were considered.
                createSingleCloneTask.setFilter(filter);
                createSingleCloneTask.setFullLinks(fullLinks);

                // The subsystem picks one link from the candidates using the clone name, the
                // filter and the isLC flag; its datastore end supplies the replica VM.
                InternalVmLink selectedLink = vcSubsystem.getBestLink(
                        fullLinks, createSingleCloneTask.getCloneName(), filter, isLC);

                DatastoreLinkEnd dsLe = selectedLink.getDatastoreLinkEnd();
                Assert.notNull(dsLe, "DatastoreLinkEnd is missing from InternalVmLink");
                CPVirtualMachine replicaVm = dsLe.getReplicaVm();
                Assert.notNull(replicaVm, "Replica VM missing from DatastoreLinkEnd");
                createSingleCloneTask.setReplicaVm(replicaVm);

                HostLinkEnd hLe = selectedLink.getHostLinkEnd();
                // In the LC case hLe is not checked and may be null; it is still passed unchanged
                // to the tiering selection below.
                if (!isLC) {
                    Assert.notNull(hLe, "HostLinkEnd is missing from InternalVmLink");
                    CPVirtualMachine parentVm = hLe.getParentVm();
                    Assert.notNull(parentVm, "Parent VM missing from HostLinkEnd");
                    createSingleCloneTask.setParentVm(parentVm);

                    CPHost selectedHost = hLe.getHost();
                    Assert.notNull(selectedHost, "Selected host missing from HostLinkEnd");
                    createSingleCloneTask.setSelectedHost(selectedHost);
                }

                // With tiering, the clone datastore can differ from the replica's datastore, so
                // dsLe is replaced by the best link among the view's clone datastores for this
                // replica, host end and clone name.
                if (existingView.isTieringUsed()) {
                    List<DatastoreLinkEnd> cloneDses = existingView.getCloneDatastores();
                    dsLe = vcSubsystem.getBestDSLinkForReplicaTiering(cloneDses, replicaVm, hLe,
                            createSingleCloneTask.getCloneName(), isLC);
                }

                // Without tiering, the clone goes on the datastore of the selected link itself.
                createSingleCloneTask.setCloneDatastore(dsLe.getDatastore());

                // Null means the action gets no input parameter; all of the hook's results reach
                // the clone task through the setters above.
                return null;
            }
        }, null, null);

        return actionLink;
    }

    /**
     * Values are read with Boolean.valueOf, so only a case-insensitive "true" enables vGPU, and a
     * missing key gives false. maxPerformance stays null when its key is absent, which keeps a
     * third "unset" state. For example, the map {"cloneprep.vgpu.enabled": "TRUE"} gives useVgpu
     * true and maxPerformance null, while a null map changes nothing except useTiered.
     */
    protected LinkFilter getFilterForCloning(Map<String, String> advConfig, boolean tieringUsed) {
        LinkFilter filter = new LinkFilter();
        filter.useTiered = tieringUsed;
        if (advConfig != null) {
            filter.useVgpu = Boolean.valueOf(advConfig.get("cloneprep.vgpu.enabled"));
            filter.vGpuProfileId = advConfig.get("cloneprep.vgpu.profile.id");

            String maxPerformance = advConfig.get("cloneprep.vgpu.single.profile.max.performance");
            filter.maxPerformance =  maxPerformance == null ? null : Boolean.valueOf(maxPerformance);
        }

        return filter;
    }

    /**
     * Top-level fields are assigned by reference, so arrays and objects are shared with the resync
     * spec. The resync's newMasterVmSpec becomes masterVmSpec and diskSpecs becomes
     * cloneDiskSpecs.
     */
    protected static CloneProvisioningSpec toProvisioningSpec(CloneResyncSpec resyncSpec) {
        Assert.notNull(resyncSpec, "Cannot convert to CloneProvisioningSpec as the input CloneResyncSpec is null");

        CloneProvisioningSpec provisioningSpec = new CloneProvisioningSpec();
        provisioningSpec.advancedConfig = resyncSpec.advancedConfig;
        provisioningSpec.cloneDiskSpecs = resyncSpec.diskSpecs;
        provisioningSpec.cloneProfileId = resyncSpec.cloneProfileId;
        provisioningSpec.computeSpec = resyncSpec.computeSpec;
        provisioningSpec.masterVmSpec = resyncSpec.newMasterVmSpec;
        provisioningSpec.replicaProfileId = resyncSpec.replicaProfileId;
        provisioningSpec.storageSpec = resyncSpec.storageSpec;
        provisioningSpec.vcConnSpec = resyncSpec.vcConnSpec;
        provisioningSpec.adConnSpec = resyncSpec.adConnSpec;
        provisioningSpec.computeOrideSpec = resyncSpec.computeOrideSpec;
        provisioningSpec.parentDjoinInfo = resyncSpec.parentDjoinInfo;
        provisioningSpec.itMachineName = resyncSpec.itMachineName;
        provisioningSpec.folderMoid = resyncSpec.folderMoid;
        provisioningSpec.activate = resyncSpec.activate;
        provisioningSpec.networkSpecs = resyncSpec.networkSpecs;
        provisioningSpec.smartSpec = resyncSpec.smartSpec;
        provisioningSpec.reuseAdAccount = resyncSpec.reuseAdAccount;
        provisioningSpec.markAsPrimed = resyncSpec.markAsPrimed;
        // A converted resync spec is always marked as a persistent clone, whatever the input
        // holds.
        provisioningSpec.persistentClone = true;
        provisioningSpec.smartSpec = resyncSpec.smartSpec;

        // When the resync has no per-clone specs, singleCloneSpecs is left at its default.
        // Otherwise each entry is rebuilt with only UUID, name, guest computer name, machine
        // password and advanced config copied; any other field keeps the SingleCloneCreationSpec
        // default.
        if (resyncSpec.singleCloneSpecs != null) {
            provisioningSpec.singleCloneSpecs =
                    new SingleCloneCreationSpec[resyncSpec.singleCloneSpecs.length];

            for (int i = 0; i < resyncSpec.singleCloneSpecs.length; i++) {
                SingleCloneCreationSpec singleCloneCreationSpec = new SingleCloneCreationSpec();
                singleCloneCreationSpec.cloneUUID = resyncSpec.singleCloneSpecs[i].cloneUUID;
                singleCloneCreationSpec.cloneName = resyncSpec.singleCloneSpecs[i].cloneName;
                singleCloneCreationSpec.guestComputerName = resyncSpec.singleCloneSpecs[i].guestComputerName;
                singleCloneCreationSpec.machinePassword = resyncSpec.singleCloneSpecs[i].machinePassword;
                singleCloneCreationSpec.advConfig = resyncSpec.singleCloneSpecs[i].advConfig;
                provisioningSpec.singleCloneSpecs[i] = singleCloneCreationSpec;
            }
        }

        return provisioningSpec;
    }
}
