/*
 * Base for tasks that remove an internal VM from vCenter. Each factory method wraps one action in
 * an ActionLink, and subclasses add these links to a list in the order they should run. The
 * power-off, delete and unprotect links capture the VM moid and use a PreActionExecute callback to
 * build that action's parameters when the link is executed. The check and AD-removal links pass
 * their inputs straight to the action constructor. The shared vcSubsystem is handed to every
 * action that talks to vCenter.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.CheckInternalVmSweepableAction;
import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.ad.AdUtil;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.vdi.logger.Logger;

public abstract class SweepInternalVmTask extends ProgressRegisterableTask
      implements ProgressUpdateable {

   protected static final Logger logger = Logger.getLogger(SweepInternalVmTask.class);


   /**
    * Set once in the constructor and passed to each vCenter-facing action created below, so all
    * links of one task use the same subsystem.
    */
   protected final IVcSubsystem vcSubsystem;

   protected SweepInternalVmTask(Request request, IVcSubsystem vcSubsystem) {
      super(request);

      // Fails construction early, so no factory method has to handle a missing subsystem.
      Assert.notNull(vcSubsystem, "vcSubsystem is null");
      this.vcSubsystem = vcSubsystem;
   }

   /**
    * The moids and type go straight into the action constructor, so this link has no
    * PreActionExecute callback; replicaMoId may be null, as the two-argument overload shows.
    */
   protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDFeleteMoId,
                                                               String replicaMoId,
                                                               InternalVmType type) {
      ActionLink actionLink;

      CheckInternalVmSweepableAction action =
            new CheckInternalVmSweepableAction(this, vcSubsystem, vmToDFeleteMoId, replicaMoId, type);

      actionLink =
               new ActionLink(action, null, null, null);

      return actionLink;
   }

   protected ActionLink createActionLinkForCheckingVmSweepable(String vmToDeleteMoId,
                                                               InternalVmType type) {
      // Checks without a replica: this delegates with a null replicaMoId.
      return createActionLinkForCheckingVmSweepable(vmToDeleteMoId, null, type);
   }

   /**
    * Builds a link whose action is created with the disabled-method list that the switch picks for
    * the VM type, and whose target moid is supplied only when the link executes.
    */
   protected ActionLink createActionLinkForUnprotectVm(InternalVmType type,
                                                       final String vmMoId) {
      String[] disabledMethods = null;
      switch (type) {
         case REPLICA:
            disabledMethods = VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS;
            break;
         case PARENT:
            disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
            break;
         case INTERNAL_TEMPLATE:
            disabledMethods = VcConstants.PROTECT_INTERNAL_TEMPLATE_DISABLED_METHODS;
            break;
         // Only REPLICA, PARENT and INTERNAL_TEMPLATE have lists; any other type fails the
         // assertion while the link is being built.
         default:
            Assert.fail("unsupported InternalVmType " + type.name());
            break;
      }

      ToggleProtectEntityAction unprotectVmAction =
            new ToggleProtectEntityAction(this, vcSubsystem, MoType.VIRTUAL_MACHINE, true,
                                disabledMethods, null);

      ActionLink actionLink =
               new ActionLink(unprotectVmAction, new PreActionExecute() {

                  @Override
                  public ActionInParam invoke() throws CPException {
                     // The null check runs at execution time, not at construction, so a link built
                     // with a null moid fails only when it is reached in the chain.
                     Assert.notNull(vmMoId,
                                    "internal vm Moid to be deleted is not set yet.");
                     // The TimeSpan passed here is zero seconds.
                     return new ToggleProtectEntityAction.ExecuteParam(vmMoId, TimeSpan.fromSeconds(0));
                  }
               }, null, null);
      return actionLink;
   }

   /**
    * The action is built without a target; the captured vmMoId reaches it through the callback
    * when the link runs.
    */
   protected ActionLink createActionLinkForPowerOffVm(final String vmMoId) {
      PowerOffVmAction powerOffAction = new PowerOffVmAction(this, vcSubsystem, null);

      ActionLink actionLink =
               new ActionLink(powerOffAction, new PreActionExecute() {

                  @Override
                  public ActionInParam invoke() throws CPException {
                     return new PowerOffVmAction.ExecuteParam(vmMoId);
                  }
               }, null, null);
      return actionLink;
   }

   /**
    * Same deferred pattern as power-off; the callback also fixes the entity type to
    * VIRTUAL_MACHINE.
    */
   protected ActionLink createActionLinkForDeleteVm(final String vmMoId) {
      DestroyEntityAction deleteAction = new DestroyEntityAction(this, vcSubsystem, null);

      ActionLink deleteActionLinkForParent =
            new ActionLink(deleteAction, new PreActionExecute() {

               @Override
               public ActionInParam invoke() throws CPException {
                  return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
               }
            }, null, null);
      return deleteActionLinkForParent;
   }

   /**
    * Unlike the other factories, this one queries vCenter immediately to read the VM's host name
    * and flags, so lookup failures surface as exceptions while the link list is being built.
    */
   protected ActionLink createActionLinkForRemoveAdAccount(String vmMoId)
         throws CPVcSubsystemException, CPVcException {

      CPVirtualMachine vm = vcSubsystem.getVirtualMachineByMoid(vmMoId);

      // Example: if no spec is found for the host name, UNKNOWN is used; if the VM is also priming
      // its computer account, UNMANAGED replaces it on the next step.
      AdConfig.AdConnectionSpec adConnSpec =
            getAdConnectionSpecforIT(vm.getComputerHostName());

      // If connection specification is null then set it to UNKNOWN
      if (adConnSpec == null) {
         adConnSpec = AdUtil.UNKNOWN_AD_ACCT_SPEC;
      }

      // Checked after the null fallback, so the priming flag overrides both a found spec and
      // UNKNOWN.
      if (vm.isItPrimingComputerAccount()) {
         adConnSpec = AdUtil.UNMANAGED_AD_ACCT_SPEC;
      }

      return constructActionLinkForRemoveAdAccount(
            adConnSpec, vm.getComputerHostName(), vm.isLinuxVm());
   }

   /**
    * Both values are asserted non-null, so a VM without a host name fails here.
    */
   private ActionLink constructActionLinkForRemoveAdAccount(AdConfig.AdConnectionSpec adConnSpec,
         String computerName, boolean isLinux) {

      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(computerName, "computerName is null");

      RemoveFromAdDomainAction removeAdAcctAction = new RemoveFromAdDomainAction(this,
            adConnSpec, computerName, isLinux);

      ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);

      return actionLink;
   }
}
