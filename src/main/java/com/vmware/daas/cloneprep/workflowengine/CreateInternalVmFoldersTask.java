/*
 * Task that makes sure four internal VM folders exist under the resource pool and are protected.
 * The constructor looks each folder up by name and keeps its moid, or null when absent; build then
 * emits, per folder type, a create link when the moid is null followed by a protect link. A create
 * link writes the new moid into the matching field in its post-execute callback, and the protect
 * link reads that field in its pre-execute callback, so each create must run before its protect. A
 * datacenter-scoped write inter-task lock is set only when at least one folder is missing.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CreateFolderAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class CreateInternalVmFoldersTask extends Task implements ProgressUpdateable, ActionListGenerator {

    private final IVcSubsystem vcSubsystem;
    private final SourceTemplateSpec masterVmSpec;
    /**
     * Resolved lazily by getMasterVmMoId and cached here.
     */
    private String masterVmMoId;

    /**
     * These four moids are null when the folder was not found; create links fill them in at run
     * time and protect links read them.
     */
    private String internalTemplateFolderMoId;
    private String replicaVmFolderMoId;
    private String parentVmFolderMoId;
    private String resyncVmFolderMoId;
    private String rpMoid;

    /**
     * A task to create and protect the internal VM folders:
     * <ul>
     * <li>INTERNAL_TEMPLATE</li>
     * <li>REPLICA</li>
     * <li>PARENT</li>
     * <li>RESYNC_SURROGATE</li>
     * </ul>
     * Folders that already exist are only protected. The inter task lock is
     * held only if one or more internal vm folders are to be created.
     * 
     * @param request
     *            - request associated with the task
     * @param vc
     *            subsystem
     * @throws CPException
     */
    protected CreateInternalVmFoldersTask(Request request, IVcSubsystem vc, SourceTemplateSpec masterVmSpec,
            String rpMoid) throws CPException {

        super(request);

        Assert.notNull(vc, "VcSubsystem cannot be null");
        this.vcSubsystem = vc;

        Assert.notNull(masterVmSpec, "Master VM spec cannot be null");
        // At least one identifier is needed so getMasterVmMoId can resolve the master VM.
        Assert.that(masterVmSpec.vmMoId != null || masterVmSpec.vmInstanceUuid != null,
                "Master VM MoId and InstanceUuid cannot both be null");
        this.masterVmSpec = masterVmSpec;

        this.rpMoid = rpMoid;

        boolean folderCreationNeeded = false;
        // The lookups must happen before build, which decides from these fields whether to create
        // each folder.
        this.internalTemplateFolderMoId = getFolderMoId(InternalVmType.INTERNAL_TEMPLATE);
        this.replicaVmFolderMoId = getFolderMoId(InternalVmType.REPLICA);
        this.parentVmFolderMoId = getFolderMoId(InternalVmType.PARENT);
        this.resyncVmFolderMoId = getFolderMoId(InternalVmType.RESYNC_SURROGATE);

        folderCreationNeeded = (this.internalTemplateFolderMoId == null || this.replicaVmFolderMoId == null
                || this.parentVmFolderMoId == null || this.resyncVmFolderMoId == null);

        this.addActionLinks(this.build(this.vcSubsystem.getVcVersion()));

        // The lock key is the datacenter of the master VM, so creations in the same datacenter
        // contend.
        if (folderCreationNeeded) {
            String datacenterMoId = this.vcSubsystem.getDatacenter(this.getMasterVmMoId());
            setInterTaskLock(getCreateFolderTaskLock(datacenterMoId));
        }

        // Total shares are summed over the actions just added by build, so the links must be added
        // first.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        setTaskState(taskDo);
    }

    /**
     * An InternalVmType outside these four cases leaves the name null and fails the assertion.
     */
    private String getFolderNameByType(InternalVmType type) {
        String folderName = null;
        switch (type) {
        case INTERNAL_TEMPLATE:
            folderName = Util.getInternalTemplateFolderName();
            break;
        case REPLICA:
            folderName = Util.getReplicaVmFolderName();
            break;
        case PARENT:
            folderName = Util.getParentVmFolderName();
            break;
        case RESYNC_SURROGATE:
            folderName = Util.getResyncVmFolderName();
            break;
        default:
            break;
        }
        Assert.notNull(folderName, "Failed to get folder name for folder type: " + type.name());
        return folderName;
    }

    /**
     * Returns null when no folder with that name is found for rpMoid, which marks the folder as to
     * be created.
     */
    private String getFolderMoId(InternalVmType type) throws CPException {
        Assert.notNull(type, "InternalVmType is null");
        String folderName = this.getFolderNameByType(type);
        CPFolder folder = this.vcSubsystem.getFolderForRPByName(folderName, rpMoid);
        return folder != null ? folder.getMoid() : null;
    }

    /**
     * Prefers the moid from the spec; otherwise looks the VM up by instance UUID once, asserts it
     * was found and caches the moid.
     */
    private String getMasterVmMoId() throws CPException {
        if (this.masterVmMoId != null) {
            return this.masterVmMoId;
        }
        if (this.masterVmSpec.vmMoId != null) {
            this.masterVmMoId = this.masterVmSpec.vmMoId;
        } else {
            CPVirtualMachine masterVm = this.vcSubsystem.getVirtualMachineByInstanceUUID(this.masterVmSpec.vmInstanceUuid);
            Assert.notNull(masterVm, "Failed to look up master vm with instanceUuid = " + this.masterVmSpec.vmInstanceUuid);
            this.masterVmMoId = masterVm.getMoid();
        }
        return this.masterVmMoId;
    }

    private ActionLink constructCreateFolderAction(final InternalVmType type) throws CPException {
        Assert.notNull(type, "InternalVmType is null");

        // The parent folder is chosen at build time from constructor-time moids: the datacenter's
        // VM folder when the feature is supported; else the parent of the first existing folder in
        // the order template, replica, parent, resync; else the VMC root folder. For example, with
        // only the replica folder present, the new template folder goes under the replica folder's
        // parent.
        String rootFolderMoId = null;
        if (Feature.CREATE_IN_DC_ROOT_FOLDER.isSupported(this.vcSubsystem.getFeatureSet())) {
            String datacenterMoId = this.vcSubsystem.getDatacenter(this.getMasterVmMoId());
            rootFolderMoId = this.vcSubsystem.getVmFolder(datacenterMoId);

        } else {
            String internalVmFolderMoId = null;
            if (!StringUtils.isEmpty(this.internalTemplateFolderMoId)) {
                internalVmFolderMoId = this.internalTemplateFolderMoId;
            } else if (!StringUtils.isEmpty(this.replicaVmFolderMoId)) {
                internalVmFolderMoId = this.replicaVmFolderMoId;
            } else if (!StringUtils.isEmpty(this.parentVmFolderMoId)) {
                internalVmFolderMoId = this.parentVmFolderMoId;
            } else if (!StringUtils.isEmpty(this.resyncVmFolderMoId)) {
                internalVmFolderMoId = this.resyncVmFolderMoId;
            }

            if (!StringUtils.isEmpty(internalVmFolderMoId)) {
                rootFolderMoId = this.vcSubsystem.getFolderByMoid(internalVmFolderMoId).getParent();
            } else {
                // all internal folders do not exist, so get the RootFolder
                // associated with this VMC
                rootFolderMoId = this.vcSubsystem.getRootFolderForVMC(this.getMasterVmMoId());
            }
        }

        final CreateFolderAction createInternalFolderAction = new CreateFolderAction(this, this.vcSubsystem,
                rootFolderMoId, type, null, rpMoid);
        ActionLink actionLink = new ActionLink(createInternalFolderAction, null, new PostActionExecute() {

            @Override
            public void invoke(Action inheritAction) throws CPException {

                // The result moid is read from the effective action derived from inheritAction
                // rather than from the action built here.
                CreateFolderAction effectiveAction = (CreateFolderAction) createInternalFolderAction
                        .getEffectiveAction(inheritAction);
                String folderMoId = effectiveAction.getResultFolderMoId();

                switch (type) {
                case INTERNAL_TEMPLATE:
                    internalTemplateFolderMoId = folderMoId;
                    break;
                case REPLICA:
                    replicaVmFolderMoId = folderMoId;
                    break;
                case PARENT:
                    parentVmFolderMoId = folderMoId;
                    break;
                case RESYNC_SURROGATE:
                    resyncVmFolderMoId = folderMoId;
                    break;
                default:
                    break;
                }

            }
        }, null);
        return actionLink;
    }

    /**
     * Protection uses enable false with the folder disabled-methods list and a zero wait; the moid
     * is read when the link runs, so it sees a moid set by the preceding create link.
     */
    private ActionLink constructProtectFolderAction(final InternalVmType type) {

        ToggleProtectEntityAction protectFolderAction = new ToggleProtectEntityAction(this, vcSubsystem,
                MoType.FOLDER, false, VcConstants.FOLDER_DISABLED_METHODS, rpMoid);

        ActionLink actionLink = new ActionLink(protectFolderAction, new PreActionExecute() {

            @Override
            public ActionInParam invoke() throws CPException {
                String folderMoId = null;

                switch (type) {
                case INTERNAL_TEMPLATE:
                    folderMoId = internalTemplateFolderMoId;
                    break;
                case REPLICA:
                    folderMoId = replicaVmFolderMoId;
                    break;
                case PARENT:
                    folderMoId = parentVmFolderMoId;
                    break;
                case RESYNC_SURROGATE:
                    folderMoId = resyncVmFolderMoId;
                    break;
                default:
                    break;
                }

                return new ToggleProtectEntityAction.ExecuteParam(folderMoId, TimeSpan.fromSeconds(0));
            }
        }, null, null);
        return actionLink;
    }

    /**
     * Write lock keyed by the datacenter moid; contendsOn asserts that the other lock belongs to
     * this class and then reports contention, so two such tasks on one datacenter do not overlap.
     */
    private static LockManager.InterTaskLock getCreateFolderTaskLock(String datacenterGuid) {

        return new LockManager.InterTaskLock(datacenterGuid, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
                CreateInternalVmFoldersTask.class) {

            @Override
            protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
                if (otherLock.taskClz != CreateInternalVmFoldersTask.class) {
                    Assert.fail("Unextepected contention between " + otherLock.taskClz + " and "
                            + CreateInternalVmFoldersTask.class);
                }
                return true;
            }
        };
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {

        List<ActionLink> links = new ArrayList<ActionLink>();
        // Types are handled in the order template, replica, parent, resync, giving 4 to 8 links;
        // with only the replica folder missing, for example, there are 5 links, the create link
        // placed just before the replica protect link.
        if (version.isCompatibleWith_6_0_0()) {
            if (this.internalTemplateFolderMoId == null) {

                // create folder
                links.add(this.constructCreateFolderAction(InternalVmType.INTERNAL_TEMPLATE));

                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE));
            } else {
                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.INTERNAL_TEMPLATE));
            }

            if (this.replicaVmFolderMoId == null) {

                // create folder
                links.add(this.constructCreateFolderAction(InternalVmType.REPLICA));

                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.REPLICA));
            } else {
                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.REPLICA));
            }

            if (this.parentVmFolderMoId == null) {

                // create folder
                links.add(this.constructCreateFolderAction(InternalVmType.PARENT));

                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.PARENT));
            } else {
                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.PARENT));
            }

            if (this.resyncVmFolderMoId == null) {

                // create folder
                links.add(this.constructCreateFolderAction(InternalVmType.RESYNC_SURROGATE));

                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.RESYNC_SURROGATE));
            } else {
                // securing folder
                links.add(this.constructProtectFolderAction(InternalVmType.RESYNC_SURROGATE));
            }
        } else {
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }
        return links;
    }
}
