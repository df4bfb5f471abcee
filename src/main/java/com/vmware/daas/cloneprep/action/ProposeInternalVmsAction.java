package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.internalvm.InternalVmLookupSpec;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * Action for creating the PROPOSED_VIEW internal vm view -- a subset of FULL_EXTENDED_VIEW internal vm view.
 */
public class ProposeInternalVmsAction extends VcAction {

   /**
    * Input parameter for this action.
    */
   public static class ExecuteParam implements ActionInParam {
      private final InternalVmViewGenerator.ExistingInternalVmView existingView;

      /**
       * Constructor.
       *
       * @param view
       *           reference to ExistingInternalVmView
       */
      public ExecuteParam(InternalVmViewGenerator.ExistingInternalVmView view) {
         Assert.notNull(view, "ExistingInternalVmView is null");
         this.existingView = view;
      }

      public InternalVmViewGenerator.ExistingInternalVmView getExistingInternalVmView() {
         return existingView;
      }
   }

   private static final Logger logger = Logger.getLogger(ProposeInternalVmsAction.class);

   private final InternalVmLookupSpec lookupSpec;
   private final InternalVmViewGenerator.PRIME_BEHAVIOR behavior;

   /**
    * This is null until execute succeeds. A failed run leaves any earlier value in place.
    */
   private InternalVmViewGenerator.ProposedInternalVmView proposedView;

   /**
    * Constructor.
    *
    * @param parentTask
    *           the task that owns this action.
    * @param vcSubsystem
    *           the vcSubsystem this action uses.
    * @param lookupSpec
    *           the lookupSpec.
    * @param behavior
    *           {@link InternalVmViewGenerator.PRIME_BEHAVIOR} -- Behavior for Prime action.
    * @param rpMoId
    *           the resource pool moId
    */
   public ProposeInternalVmsAction(Task parentTask, IVcSubsystem vcSubsystem, InternalVmLookupSpec lookupSpec,
         InternalVmViewGenerator.PRIME_BEHAVIOR behavior, String rpMoId) {
      super(parentTask, vcSubsystem, rpMoId);
      Assert.notNull(lookupSpec, "InternalVmLookupSpec is null");
      this.lookupSpec = lookupSpec;
      Assert.notNull(behavior, "Priming Behavior is required.");
      this.behavior = behavior;
      // The action carries one share.
      mSharesNum = 1;
   }

   public InternalVmViewGenerator.ProposedInternalVmView getProposedView() {
      return proposedView;
   }

   /**
    * Executes the action.
    *
    * @param actionParams
    *           input parameter for the action.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "actionParams is of the wrong type: " + actionParams.getClass().getName());

      // Extract the existing internal VM view from params.
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.notNull(param.getExistingInternalVmView(), "ExistingInternalVmView is not set");
      if (logger.isTraceEnabled()) {
         logger.trace("ProposeInternalVmsAction.execute.param.getExistingInternalVmView(): \n"
                + param.getExistingInternalVmView());
      }

      // Retry in case exception.
      for (int i = 0, retryMax = 3; i++ < retryMax;) {
         try {
            // The view is generated in this thread with no vCenter task, so the callback is
            // invoked directly rather than handed to the subsystem.
            proposedView = InternalVmViewGenerator.generateProposedInternalVmView(mVcSubsystem,
                  param.getExistingInternalVmView(),
                  lookupSpec, behavior);
            if (logger.isTraceEnabled()) {
               logger.trace("proposedView: \n" + proposedView);
            }
            this.vcCallback.invoke(VcTaskStatus.Success, null);
            // Stops after the first successful attempt, so Success is reported exactly once.
            break;
         } catch (CPException e) {
            logger.error("Failed to generate proposed internal VMs", e);
            // Error is reported only after the third failure, carrying the last exception. Earlier
            // failures are only logged.
            if (i == retryMax) {
               this.vcCallback.invoke(VcTaskStatus.Error, e);
            } else {
               logger.info("Retrying prposing internal Vm");
            }
         }
      }
   }
}
