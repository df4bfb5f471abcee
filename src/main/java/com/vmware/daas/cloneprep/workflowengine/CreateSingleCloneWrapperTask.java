/*
 * Wrapper task that builds two action links, an internal VM lookup followed by creation of one
 * clone from the provisioning and single clone specs. The constructor derives the lookup spec from
 * the provisioning spec, adds the links, sets an image-link inter-task lock derived from the
 * master VM's core properties, and records the summed shares in a new task state. Versions not
 * compatible with 6.0.0 are rejected.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupUtil;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneProvisioningSpec;
import com.vmware.daas.cloneprep.service.SingleCloneCreationSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wrapper task that looks up the internal VMs and then creates a single clone.
 */
public class CreateSingleCloneWrapperTask extends ProvisioningWrapperTask {

    private final CloneProvisioningSpec provSpec;
    private final SingleCloneCreationSpec singleCloneCreationSpec;

    public CreateSingleCloneWrapperTask(Request request, IVcSubsystem vc, boolean isLC, CloneProvisioningSpec provSpec,
            SingleCloneCreationSpec singleCloneCreationSpec) throws CPException {

        // Both specs must be non-null and set before build runs, since build passes them to the
        // clone link.
        super(request, vc, isLC);
        Assert.notNull(provSpec, "CloneProvisioningSpec is null");
        this.provSpec = provSpec;

        Assert.notNull(singleCloneCreationSpec, "SingleCloneCreationSpec is null");
        this.singleCloneCreationSpec = singleCloneCreationSpec;

        // lookupSpec must be set before build and before the lock is created, because both use it.
        this.lookupSpec = InternalVmLookupUtil.fromProvisionSpec(provSpec);
        addActionLinks(this.build(vcSubsystem.getVcVersion()));

        LockManager.InterTaskLock imageLinkReadLock = LockManager.createImageLinkLock(
                InternalVmLookupUtil.getMasterVmCoreProperties(vcSubsystem, lookupSpec), this.getClass());
        this.setInterTaskLock(imageLinkReadLock);

        // The state gets a random id and the total shares of the two links added above.
        TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
        taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
        this.setTaskState(taskDo);
    }

    @Override
    public List<ActionLink> build(VcVersion version) throws CPException {
        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        // The lookup link comes first so its results are available when the clone link runs.
        if (version.isCompatibleWith_6_0_0()) {
            actionLinks.add(createActionLinkForInternalVmsLookup());
            actionLinks.add(createActionLinkForCreateSingleCloneTask(this, provSpec, singleCloneCreationSpec));
        } else {
            throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
        }
        return actionLinks;
    }
}
