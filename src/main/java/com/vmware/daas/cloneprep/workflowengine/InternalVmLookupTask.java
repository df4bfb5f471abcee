/*
 * Finds the existing internal VMs for a master VM spec in a resource pool and, if asked, proposes
 * new internal VMs. The constructor checks its inputs, builds the action list for the connected VC
 * version, creates the task state with total shares summed over those actions, and attaches an
 * optional inter-task lock. When the lookup action finishes, its post-callback stores the existing
 * view and template in fields. The proposal action's pre-callback then reads that stored view, so
 * `build` adds the lookup link before the proposal link. The getters expose these results once the
 * actions have run.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.LookupInternalVmsAction;
import com.vmware.daas.cloneprep.action.ProposeInternalVmsAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class InternalVmLookupTask extends Task implements ProgressUpdateable, ActionListGenerator {


   private final InternalVmLookupSpec lookupSpec;
   private final IVcSubsystem vcSubsystem;
   private final boolean proposeInternalVms;
   private final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior;

   /**
    * These result fields stay null until the matching post-callbacks run; they are written from
    * the anonymous callbacks, not from the constructor.
    */
   private InternalVmViewGenerator.ExistingInternalVmView existingView;
   private InternalVmViewGenerator.ProposedInternalVmView proposedView;
   private CPVirtualMachine existingInternalTemplate;
   private String rpMoid;

   public InternalVmLookupTask(final Request request, IVcSubsystem vc, final InternalVmLookupSpec lookupSpec,
                               final boolean proposeInteralVms,
                               final InternalVmViewGenerator.PRIME_BEHAVIOR primeBehavior,
                               final LockManager.InterTaskLock imageLinkReadLock)
                                     throws CPException {
      super(request);
      Assert.notNull(vc, "VC subsystem is null");
      vcSubsystem = vc;
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      Assert.notNull(lookupSpec.datastores, "Lookup spec contain null datastores");
      Assert.notNull(lookupSpec.masterVmSpec, "Lookup spec contain null master vm spec");
      Assert.notNull(lookupSpec.resourcePool, "Lookup spec contain null resource pool");
      this.lookupSpec = lookupSpec;
      this.rpMoid = lookupSpec.resourcePool.resourcePoolMoId;
      this.proposeInternalVms = proposeInteralVms;
      Assert.notNull(primeBehavior, "primeBehavior is null");
      this.primeBehavior = primeBehavior;
      // `build` reads `proposeInternalVms` and `primeBehavior`, so both must be assigned before
      // this call. A VC older than 6.0.0 throws here, so the task is never constructed.
      addActionLinks(build(this.vcSubsystem.getVcVersion()));
      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
            .getSimpleName());
      // Shares are summed only after the action links are added, so the total covers the lookup
      // action and, when requested, the proposal action.
      taskDo.setTotalShares(Util.getTotalShares(this.getActions()));
      // A null lock leaves the task with no inter-task lock set.
      if (imageLinkReadLock != null) {
         this.setInterTaskLock(imageLinkReadLock);
      }
      this.setTaskState(taskDo);
   }

   private ActionLink createActionLinkForLookupInternalVms() {
      final LookupInternalVmsAction lookupAction = new LookupInternalVmsAction(this, this.vcSubsystem, lookupSpec,
            rpMoid);
      // create an action link which is the execution of the action
      final ActionLink actionLink = new ActionLink(lookupAction, null, new PostActionExecute() {
         @Override
         public void invoke(Action inheritAction) throws CPException {
            // The results are taken from the action that `getEffectiveAction` resolves from
            // `inheritAction`, not directly from `lookupAction`, and it is cast back to the lookup
            // type.
            final LookupInternalVmsAction effectiveAction = (LookupInternalVmsAction) lookupAction
                  .getEffectiveAction(inheritAction);
            existingInternalTemplate = effectiveAction.getExistingInternalTemplate();
            existingView = effectiveAction.getExistingInternalVmView();
            // The template may remain null, but a null view fails this assertion, so the proposal
            // step always receives a view.
            Assert.notNull(existingView, "Failed to get existing internal Vm View");
         }
      }, null);
      return actionLink;
   }

   private ActionLink createActionLinkForInternalVmProposal() {
      final ProposeInternalVmsAction proposeViewAction = new ProposeInternalVmsAction(
            this, this.vcSubsystem, this.lookupSpec, this.primeBehavior, rpMoid);

      final ActionLink actionLink = new ActionLink(
            proposeViewAction, new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  // The `existingView` field is read when the proposal executes, not when the link
                  // is created, so it holds the value the lookup callback stored.
                  return new ProposeInternalVmsAction.ExecuteParam(existingView);
               }
            }, new PostActionExecute() {
               @Override
               public void invoke(Action inheritAction) throws CPException {
                  final ProposeInternalVmsAction effectiveAction =
                        (ProposeInternalVmsAction) proposeViewAction.getEffectiveAction(inheritAction);
                  proposedView = effectiveAction.getProposedView();
                  Assert.notNull(proposedView, "Failed to get Proposed Internal Vm View");
               } }, null);
      return actionLink;
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {

      List<ActionLink> links = new ArrayList<ActionLink>();
      // For example, a 6.0.0 VC with `proposeInternalVms` true yields two links, lookup then
      // proposal. With the flag false it yields only the lookup link.
      if (version.isCompatibleWith_6_0_0()) {
         links.add(createActionLinkForLookupInternalVms());
         if (proposeInternalVms) {
            links.add(createActionLinkForInternalVmProposal());
         }
      } else {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }
      return links;
   }

   /**
    * Returns null if called before the lookup action's post-callback has run.
    */
   public InternalVmViewGenerator.ExistingInternalVmView getExistingView() {
      return existingView;
   }

   public CPVirtualMachine getExistingInternalTemplate() {
      return existingInternalTemplate;
   }

   /**
    * Returns null when no proposal was requested or the proposal has not yet run.
    */
   public InternalVmViewGenerator.ProposedInternalVmView getProposedView() {
      return proposedView;
   }

   public InternalVmLookupSpec getLookupSpec() {
      return lookupSpec;
   }
}
