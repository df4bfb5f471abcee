/*
 * Builds the ordered actions that unprime a replica VM. These may change its debug state, always
 * handle the CP_PRIMED extra-config key when the replica is primed, and toggle its method
 * protection around that step. The constructor validates its inputs, assigns the fields and calls
 * build. It then sets up task state whose shares come from the resulting actions. build rejects VC
 * versions not compatible with 6.0.0 and delegates any debug-state change to
 * ChangeDebugStateAndDisableMethods, whose links come first. It then branches on the replica's
 * primed flag and on whether the effective debug input is ON. Each action receives its parameters
 * through a PreActionExecute callback, so the replica VM object is fetched only when that action
 * is about to run.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.ToggleProtectEntityAction;
import com.vmware.daas.cloneprep.action.UpdateExtraConfigAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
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
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Task that knows how to unprime a Replica from a linked clone
 */
public class UnprimeReplicaTask extends Task implements ProgressUpdateable, ActionListGenerator {
   private static final Logger logger = Logger.getLogger(UnprimeReplicaTask.class);
   private final IVcSubsystem vcSubsystem;
   private final String       replicaMoId;
   private final String       rpMoid;
   private final DebugSettingHelper debugSetting;


   public UnprimeReplicaTask(Request request,
         IVcSubsystem vc,
         String replicaVmMoId,
         String rpMoid,
         DebugSettingHelper debugSetting)
         throws CPException {
      super(request);
      Assert.notNull(vc, "VcSubsystem is null");
      Assert.notNull(replicaVmMoId, "Replica VM MoId is null");
      vcSubsystem = vc;
      replicaMoId = replicaVmMoId;
      // rpMoid is not null-checked and is handed as-is to the protect and extra-config actions.
      this.rpMoid = rpMoid;
      Assert.notNull(debugSetting, "debugSetting is null");
      Assert.notNull(debugSetting.getEffectiveInput(), "debugSetting effectiveInput is null");
      // build reads the VM's debug state and primed flag from this object, so it must be present
      // before build runs.
      Assert.notNull(debugSetting.getVm(), "replicaVm is null");
      this.debugSetting = debugSetting;

      // Must follow every field assignment above, because build and the action constructors read
      // vcSubsystem, replicaMoId, rpMoid and debugSetting.
      addActionLinks(this.build(vcSubsystem.getVcVersion()));

      TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass()
            .getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   /**
    * Fetches the replica by moid at execution time rather than at build time, so the action sees
    * its state after earlier actions in the list have run. The key list holds only CP_PRIMED, with
    * null as the second ExecuteParam argument.
    */
   private ActionLink constructRemovePrimeTagAction() throws CPException {
      UpdateExtraConfigAction removePrimeTagAction = new UpdateExtraConfigAction(this,
            vcSubsystem, rpMoid);

      ActionLink actionLink = new ActionLink(removePrimeTagAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            CPVirtualMachine vm = vcSubsystem.getVirtualMachineByMoid(replicaMoId);
            List<VcConstants.ExtraConfigKey> xConfig = new ArrayList<VcConstants.ExtraConfigKey>();
            xConfig.add(VcConstants.ExtraConfigKey.CP_PRIMED);
            return new UpdateExtraConfigAction.ExecuteParam(vm, null, xConfig);
         }
      }, null, null);
      return actionLink;
   }

   /**
    * enable and waitTimeInSec are captured by the callback. build uses (true, 0) before handling
    * the prime tag and (false, 10) afterwards.
    */
   private ActionLink constructToggleReplicaDisableMethodsAction(final boolean enable,
         final int waitTimeInSec) {
      final ToggleProtectEntityAction protectVmAction = new ToggleProtectEntityAction(this,
            vcSubsystem, MoType.VIRTUAL_MACHINE, enable,
            VcConstants.PROTECT_REPLICA_VM_DISABLED_METHODS, rpMoid);

      ActionLink actionLink = new ActionLink(protectVmAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ToggleProtectEntityAction.ExecuteParam(replicaMoId, TimeSpan.fromSeconds(waitTimeInSec));
         }
      }, null, null);

      return actionLink;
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
      if (!version.isCompatibleWith_6_0_0()) {
         throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
      }

      // Records whether debug-state links were added. This decides whether a no-op is needed and
      // feeds the re-protect condition below.
      boolean addedTask = false;
      ChangeDebugStateAndDisableMethods debugUtil = new ChangeDebugStateAndDisableMethods(this,
            vcSubsystem, debugSetting, rpMoid);
      if (debugUtil.isChangeDebugStateAndDisabledMethodsNeeded()) {
         if (logger.isDebugEnabled()) {
            logger.debug("Change debug state for existing replica: "
                  + debugSetting.getVm().getMoid()
                  + " from :"
                  + debugSetting.getVm().getDebugState()
                  + " to: "
                  + debugSetting.getEffectiveInput());
         }
         links.addAll(debugUtil.build(vcSubsystem.getVcVersion()));
         addedTask = true;
      }

      // An unprimed replica gets a no-op only when no debug-state links exist, so the returned
      // list is never empty.
      if (debugSetting.getVm().isPrimed() == false) {
         if (!addedTask) {
            links.add(NoOpAction.constructSimpleNoOpAction(this));
         }
      } else {
         boolean enableMethods = (debugSetting.getEffectiveInput() == VcConstants.INTERNAL_VM_DEBUG_STATE.ON);
         // With debug ON, only the prime-tag action is added, without protect toggles around it.
         if (enableMethods) {
            links.add(constructRemovePrimeTagAction());
         } else {
            // Protection is toggled with enable=true and zero wait before the extra-config update.
            links.add(constructToggleReplicaDisableMethodsAction(true, 0));
            links.add(constructRemovePrimeTagAction());
            // Reduces to: debug links were added, or the VM's recorded debug state is not "ON".
            // For example, with no debug change and a recorded state of "ON", the final toggle is
            // skipped and the list holds two links; otherwise it holds three after any debug
            // links.
            if (addedTask
                  || ((!addedTask) && (!VcConstants.INTERNAL_VM_DEBUG_STATE.ON.name().equals(debugSetting.getVm()
                        .getDebugState())))) {
               // Disable the methods on the replica again
               links.add(constructToggleReplicaDisableMethodsAction(false, 10));
            }
         }
      }

      return links;
   }

}
