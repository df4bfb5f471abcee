/*
 * Builds a one-action workflow that changes method-disable protection on a parent VM while
 * unpriming. The constructor first checks the request, the VC subsystem, the spec's resource pool,
 * the parent VM proposal and the debug setting, and stores them. It then passes the VC's version
 * to build and registers the links that build returns. Last, it creates the task state, with total
 * shares computed from those registered actions. build requires a VC compatible with 6.0.0. It
 * yields a single link: a protect toggle for the parent VM when its moid is known, or a no-op
 * otherwise.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.progress.ProgressUpdateable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.ResourcePrimingSpec;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task to unprime parent VM
 */
public class UnprimeParentTemplateTask extends Task implements
      ProgressUpdateable, ActionListGenerator {
   private static final Logger logger = Logger.getLogger(UnprimeParentTemplateTask.class);
   private final IVcSubsystem vcSubsystem;
   private final String       rpMoid;
   private final String       parentVmMoId;
   private final DebugSettingHelper debugSetting;

   public UnprimeParentTemplateTask(Request request,
         IVcSubsystem vc,
         ResourcePrimingSpec unprimeSpec,
         InternalVmViewGenerator.ProposedInternalVmView.ProposedInternalVmSpec parentVmProposal,
         DebugSettingHelper debugSetting)
         throws CPException {
      super(request);
      // requestId is inherited state, so it can only be checked after super(request) has run.
      Assert.notNull(requestId, "Request Id is null");

      Assert.notNull(vc, "VC subsystem is null");
      vcSubsystem = vc;

      Assert.notNull(unprimeSpec, "unprimeSpec is null");
      Assert.notNull(unprimeSpec.computeSpec, "ComputSpec is null");
      Assert.notNull(unprimeSpec.computeSpec.resourcePoolMoId, "ResourcePoolMoId is null");
      rpMoid = unprimeSpec.computeSpec.resourcePoolMoId;

      Assert.notNull(parentVmProposal, "ProposedInternalVmSpec for parent VM is null");
      InternalVmViewGenerator.ProposedInternalVmView.InternalVmModificationSpec parentVmModSpec = parentVmProposal.modSpec;
      Assert.notNull(parentVmModSpec, "Proposed link is missing parent Vm modification spec");
      // The moid itself is not null-checked; a null here makes build emit a no-op instead of a
      // protect action.
      parentVmMoId = parentVmModSpec.getVmMoid();

      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      this.debugSetting = debugSetting;

      // build reads parentVmMoId, rpMoid, debugSetting and vcSubsystem, so it must run after all
      // of them are assigned; an incompatible VC version makes the constructor throw here.
      addActionLinks(this.build(vcSubsystem.getVcVersion()));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
            .getSimpleName());
      // Shares are counted from the actions already registered, so this must follow
      // addActionLinks.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * The target moid is handed over through a PreActionExecute callback, so the ExecuteParam, with
    * its 10-second TimeSpan, is built only when the action is about to execute.
    */
   private ActionLink constructProtectParentVmAction(final String moid, boolean enable) {
      String[] disabledMethods = VcConstants.PROTECT_PARENT_VM_DISABLED_METHODS;
      final ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this,
            vcSubsystem, MoType.VIRTUAL_MACHINE, enable, disabledMethods, rpMoid);

      ActionLink actionLink = new ActionLink(protectVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(moid, TimeSpan.fromSeconds(10));
         }
      }, null, null);

      return actionLink;
   }

   private ActionLink constructNoOpAction() {
      return NoOpAction.constructSimpleNoOpAction(this);
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.daas.cloneprep.workflowengine.ActionListGenerator#build(com
    * .vmware.daas.cloneprep.vcsubsystem.VcVersion)
    */
   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> links = new ArrayList<ActionLink>();
      if (version.isCompatibleWith_6_0_0()) {
         if (parentVmMoId != null) {
            // Only the ON debug state yields true; any other effective input passes enable=false
            // to the toggle action.
            boolean enableMethods = (debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON);
            if (logger.isDebugEnabled()) {
               logger.debug("Found existing parent VM: " + parentVmMoId
                     + (enableMethods ? ". Enable" : " Disable") + " methods for it");
            }
            links.add(constructProtectParentVmAction(parentVmMoId, enableMethods));
         } else {
            // Without a parent VM the task still gets exactly one link, so the action list is
            // never empty on a supported VC.
            links.add(constructNoOpAction());
         }
         return links;
      }
      // Reached only for VC versions not compatible with 6.0.0; the exception names 6.0.0 as the
      // required version.
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }
}
