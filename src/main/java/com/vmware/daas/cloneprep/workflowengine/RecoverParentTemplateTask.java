/*
 * Remediates one parent VM by building, at construction time, an ordered list of action links
 * chosen by a RemediationAction. Every list starts by protecting the VM. Relocate then moves it,
 * delete powers it off and destroys it, and refreeze or power-on revert it to its single snapshot
 * and restart it, then wait for it and unprotect it. The constructor validates the VC version,
 * builds the links, takes an optional inter-task lock, and finally creates task state whose total
 * shares are counted from the actions already added. That order matters, because the share count
 * comes from getActions().
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ReconfigParentVmCtkAction;
import com.vmware.daas.cloneprep.action.RelocateVmAction;
import com.vmware.daas.cloneprep.action.RevertToSnapshotAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction;
import com.vmware.daas.cloneprep.action.WaitForParentTemplateAction66;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.SnapshotTree;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Provides the action links for the parentVm recover operation it has four enum operation
 * types & checks parent Vm with the vc which are in those conditions & performs the operation.
 *
 */
public class RecoverParentTemplateTask extends ProgressRegisterableTask
        implements ProgressUpdateable, ActionListGenerator {

    /**
     * Selects the link sequence in createActionLinksForRecoverParentTemplateTask; operation is
     * stored without a null check.
     */
    public static enum RemediationAction {
        DELETE, RELOCATE, POWERON, REFREEZE
    }

    private final IVcSubsystem vcSubsystem;
    private final CPVirtualMachine parentVm; // parentVm to recover
    private final RemediationAction operation;
    private final VcVersion vcVersion;

    public RecoverParentTemplateTask(Request request, IVcSubsystem vc, final CPVirtualMachine parentVm,
                                     RemediationAction operation)
            throws CPException {
        super(request);

        // requestId is read from the base class after super(request) has run.
        Assert.notNull(requestId, "Request Id is null");

        Assert.notNull(vc, "VC subsystem is null");
        this.vcSubsystem = vc;

        Assert.notNull(parentVm, "ParentVm is null");
        this.parentVm = parentVm;

        this.operation = operation;

        // vcVersion must be assigned before build is called, because createWaitForParentAction
        // reads this field rather than the version passed to build.
        vcVersion = vcSubsystem.getVcVersion();
        vcVersion.validateVersionSupport();

        addActionLinks(build(vcVersion));

        // When the lock manager returns no lock, the task runs without an inter-task lock.
        final LockManager.InterTaskLock recoverParentLock =
                LockManager.createImageLinkLockForSweeping(parentVm, this.getClass());
        if (recoverParentLock != null) {
            setInterTaskLock(recoverParentLock);
        }

        final TaskStateDo taskDo =
                new BaseTaskStateDo(UUID.randomUUID().toString(),
                        this.getClass().getSimpleName());
        // Total shares are computed only after addActionLinks, so they reflect the actions chosen
        // for this operation.
        taskDo.setTotalShares(Util.getTotalShares(getActions()));

        this.setTaskState(taskDo);
    }

    /**
     * The power state is checked once, when the task is built, not when the action runs. If the VM
     * is already off, null is returned and the caller adds that null to the list.
     */
    private ActionLink createPowerOffAction()
            throws CPVcSubsystemException, CPVcException {

        final String moid = parentVm.getMoid();

        if (vcSubsystem.isVmPoweredOff(moid)) {
            return null;
        }

        // adding powerOff action link
        PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcSubsystem, null);

        ActionLink actionLink = new ActionLink(
                powerOffAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new PowerOffVmAction.ExecuteParam(moid);
            }
        }, null, null);

        return actionLink;
    }

    private ActionLink createDestroyVmAction() {

        DestroyEntityAction deleteAction = new DestroyEntityAction(
                this, vcSubsystem, null);

        ActionLink actionLink = new ActionLink(
                deleteAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new DestroyEntityAction.ExecuteParam(
                        parentVm.getMoid(), MoType.VIRTUAL_MACHINE);
            }
        }, null, null);

        return actionLink;
    }

    /**
     * When enable is true the VM is protected, otherwise unprotected. The disabled-method set
     * comes from the VC constants, and waitTimeInSec is wrapped as a TimeSpan, for example 10
     * giving a ten-second span.
     */
    private ActionLink createProtectParentVmAction(boolean enable,
                                                   final int waitTimeInSec) {

        // protect/unprotect parent Vm
        String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
        ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this, vcSubsystem,
                MoType.VIRTUAL_MACHINE, enable, disabledMethods, null);

        ActionLink actionLink = new ActionLink(
                protectVmAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new ToggleProtectEntityAction.
                        ExecuteParam(parentVm.getMoid(), TimeSpan.fromSeconds(waitTimeInSec));
            }
        }, null, null);

        return actionLink;

    }

    /**
     * The snapshot list is read from the cached VM at build time, and it must hold exactly one
     * snapshot. That snapshot's moid is the revert target, so no pre-execute parameter is needed.
     */
    private ActionLink createRevertSnapshotAction()
            throws CPException {

        List<SnapshotTree> ssTree = parentVm.getVmSnapshots();
        Assert.notNullOrEmpty(ssTree, "SnapshotTree for parent vm : " + parentVm.getMoid() + " is null or empty");
        Assert.that(ssTree.size() == 1, "Multiple snapshots found for parent VM: " + parentVm.getMoid());

        RevertToSnapshotAction revertSsAction = new RevertToSnapshotAction(
                this, vcSubsystem, ssTree.get(0).getMoid());

        ActionLink actionLink = new ActionLink(revertSsAction, null, null, null);

        return actionLink;
    }

    /**
     * The VM is moved to its origination host, which is resolved when the action runs.
     */
    private ActionLink createRelocateVmAction() {

        RelocateVmAction relocateVmAction = new RelocateVmAction(
                this, vcSubsystem, null);

        ActionLink actionLink = new ActionLink(
                relocateVmAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new RelocateVmAction.ExecuteParam(
                        parentVm.getMoid(), parentVm.getOriginationHost());
            }
        }, null, null);

        return actionLink;
    }

    private ActionLink createPowerOnParentVmAction() {

        // The power-on action takes the VM's name at build time, while the moid and origination
        // host are supplied when it executes.
        PowerOnVmAction powerOnAction = new PowerOnVmAction(
                this, vcSubsystem, parentVm.getName(), false, null);

        ActionLink actionLink = new ActionLink(
                powerOnAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new PowerOnVmAction.ExecuteParam(parentVm.getMoid(),
                        parentVm.getOriginationHost());
            }
        }, null, null);

        return actionLink;
    }

    private ActionLink createWaitForParentAction() {

        // Uses the 6.6-specific wait action when the VC version is compatible with 6.6.0; both
        // variants take the same ExecuteParam.
        WaitForParentTemplateAction waitParentAction =
                vcVersion.isCompatibleWith_6_6_0() ? new WaitForParentTemplateAction66(
                        this, vcSubsystem, null) : new WaitForParentTemplateAction(
                        this, vcSubsystem, null);

        ActionLink actionLink = new ActionLink(
                waitParentAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new WaitForParentTemplateAction.
                        ExecuteParam(parentVm.getMoid());
            }
        }, null, null);

        return actionLink;
    }

    private ActionLink constructActionLinkForDisableCtk() {

        ReconfigParentVmCtkAction reconfigParentAction = new ReconfigParentVmCtkAction(
                this, vcSubsystem, null);

        ActionLink actionLink = new ActionLink(
                reconfigParentAction, new PreActionExecute() {
            public ActionInParam invoke()
                    throws CPException {
                return new ReconfigParentVmCtkAction.ExecuteParam(
                        parentVm.getMoid());
            }
        }, null, null);

        return actionLink;

    }

    /**
     * Example: REFREEZE on a Gen3 VC with the VM powered on adds seven links in order: protect,
     * power off, revert, disable change tracking, power on, wait, then unprotect with a ten-second
     * wait.
     */
    private void createActionLinksForRecoverParentTemplateTask(
            List<ActionLink> actionLinks)
            throws CPException {

        // protecting parent Vm or making busy
        actionLinks.add(createProtectParentVmAction(true, 0));

        // adding recover specific action links
        switch (operation) {
            case RELOCATE:
                actionLinks.add(createRelocateVmAction());
                break;
            case DELETE:
                actionLinks.add(createPowerOffAction());
                actionLinks.add(createDestroyVmAction());
                break;
            case REFREEZE:
                actionLinks.add(createPowerOffAction());
                actionLinks.add(createRevertSnapshotAction());
                // This check asks the subsystem for the version again instead of using the
                // vcVersion field.
                if (vcSubsystem.getVcVersion().isGen3()) {
                    actionLinks.add(constructActionLinkForDisableCtk());
                }
                actionLinks.add(createPowerOnParentVmAction());
                actionLinks.add(createWaitForParentAction());
                actionLinks.add(createProtectParentVmAction(false, 10));
                break;
            case POWERON:
                // POWERON skips the power-off step; otherwise it matches REFREEZE.
                actionLinks.add(createRevertSnapshotAction());
                if (vcSubsystem.getVcVersion().isGen3()) {
                    actionLinks.add(constructActionLinkForDisableCtk());
                }
                actionLinks.add(createPowerOnParentVmAction());
                actionLinks.add(createWaitForParentAction());
                actionLinks.add(createProtectParentVmAction(false, 10));
                break;
            // Any operation not listed leaves only the protect link in the list.
            default:
                break;
        }
    }

    /**
     * Returns a new list on each call and throws CPUnsupportedVcVersionException, naming 6.0.0 as
     * the required version, for any VC version that is not compatible with 6.0.0.
     */
    @Override
    public List<ActionLink> build(VcVersion version)
            throws CPException {

        List<ActionLink> actionLinks = new ArrayList<ActionLink>();
        if (version.isCompatibleWith_6_0_0()) {
            createActionLinksForRecoverParentTemplateTask(actionLinks);
            return actionLinks;
        } else {
            throw new CPUnsupportedVcVersionException(
                    VcVersion.VERSION_6_0_0, version);
        }
    }
}
