/*
 * Deletes one clone VM identified by its clone UUID. The constructor looks up the VM once and
 * decides whether AD cleanup applies, then builds the action chain from that lookup. The chain
 * shuts the VM down, waits for power-off, destroys it and, if enabled, removes its AD computer
 * account. If no VM is found, a no-op is built instead. A write lock keyed on the clone UUID
 * contends with other single-clone create, delete, power-on and resync tasks.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.DestroyEntityAction;
import com.vmware.daas.cloneprep.action.NoOpAction;
import com.vmware.daas.cloneprep.action.RemoveFromAdDomainAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.AdConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Single clone delete task
 */
public class DeleteSingleCloneTask extends SingleCloneTask implements ActionListGenerator {
   private static final Logger logger = Logger.getLogger(DeleteSingleCloneTask.class);

   private final IVcSubsystem vcSubsystem;
   /**
    * The value stays null when the VM is not found, and build then produces a no-op.
    */
   private CPVirtualMachine cpVm;
   /**
    * This flag is cleared for out-of-band AD operations or when the account must be preserved;
    * only then may adSpec be null.
    */
   private boolean doAd = true;
   private final AdConfig.AdConnectionSpec adSpec;

   public DeleteSingleCloneTask(final Request request, final IVcSubsystem vcSubsystem,
      final AdConfig.AdConnectionSpec adSpec, String cloneUuid, boolean preserveAdAccount)
      throws CPException {
      super(request, cloneUuid);
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vcSubsystem, "VcSubsystem is null");
      this.vcSubsystem = vcSubsystem;

      VcVersion version = this.vcSubsystem.getVcVersion();

      if (ClonePrepContext.get().isOutOfBandAdOperation()) {
         doAd = false;
      } else if (preserveAdAccount) {
         doAd = false;
      } else {
         Assert.notNull(adSpec, "AdConnectionSpec is required");
      }
      this.adSpec = adSpec;

      // A missing VM is treated as already deleted, but any other CPException from the lookup
      // aborts construction.
      try {
         this.cpVm = this.vcSubsystem.getVirtualMachineByCloneUUID(cloneUuid);
      } catch (CPVcObjectNotFoundException e) {
         logger.info("Failed to retrieve vm moid based on clone uuid: " + cloneUuid
            + " Treat VM deletion as success.");
      }

      // This call must come after the lookup, because build branches on cpVm.
      addActionLinks(build(version));
      this.setInterTaskLock(getDeleteSingleCloneLock(cloneUuid));

      TaskStateDo taskDo =
         new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      this.setTaskState(taskDo);
   }

   @Override
   public List<ActionLink> build(VcVersion version) throws CPException {
      List<ActionLink> actionLinks = new ArrayList<>();
      // More granular version check based action list should be here
      if (version.isCompatibleWith_6_0_0()) {
         // Gone VM: a single no-op link, so the task still completes successfully.
         if (this.cpVm == null) {
            actionLinks.add(NoOpAction.constructSimpleNoOpAction(this));
         } else {
            // The link order is shutdown, then wait for power-off, then destroy, then AD removal,
            // so the AD account is removed only after the VM is destroyed.
            final String vmMoId = this.cpVm.getMoid();
            actionLinks.add(constructActionLinkToShutdownClone(vmMoId));
            actionLinks.add(constructActionLinkToWaitForClonePowerOff(vmMoId));
            actionLinks.add(constructActionLinkForDestroyVm(vmMoId));
            if (doAd) {
               // The host name and OS type are read from the VM object now, at build time, not
               // when the action runs.
               String computerName = this.cpVm.getComputerHostName();
               boolean isLinuxVm = this.cpVm.isLinuxVm();
               actionLinks
                  .add(constructActionLinkForRemoveAdAccount(adSpec, computerName, isLinuxVm));
            }
         }
         return actionLinks;
      }
      throw new CPUnsupportedVcVersionException(VcVersion.VERSION_6_0_0, version);
   }

   private ActionLink constructActionLinkForRemoveAdAccount(final AdConfig.AdConnectionSpec adConnSpec,
      final String computerName, boolean isLinuxVm) {
      Assert.notNull(adConnSpec, "Ad spec is null");
      Assert.notNull(computerName, "computerName is null");

      RemoveFromAdDomainAction removeAdAcctAction =
         new RemoveFromAdDomainAction(this, adConnSpec, computerName, isLinuxVm);
      ActionLink actionLink = new ActionLink(removeAdAcctAction, null, null, null);

      return actionLink;
   }

   /**
    * Construct an action link to shut down vm.
    */
   private ActionLink constructActionLinkToShutdownClone(final String vmMoId) throws CPException {

      ShutdownVmAction shutdownAction =
         new ShutdownVmAction(this, this.vcSubsystem, null, true);

      // The moid is captured now and handed to the action through the pre-execute callback when
      // the action runs.
      ActionLink actionLink = new ActionLink(shutdownAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new ShutdownVmAction.ExecuteParam(vmMoId);
         }
      }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkToWaitForClonePowerOff(final String vmMoId) {
      WaitThenPowerOffCloneAction waitForPowerOff =
         new WaitThenPowerOffCloneAction(this, this.vcSubsystem, null, true);

      ActionLink actionLink = new ActionLink(waitForPowerOff, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new WaitThenPowerOffCloneAction.ExecuteParam(vmMoId);
         }
      }, null, null);
      return actionLink;
   }

   private ActionLink constructActionLinkForDestroyVm(final String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      DestroyEntityAction deleteAction = new DestroyEntityAction(this, this.vcSubsystem, null);
      ActionLink actionLink = new ActionLink(deleteAction, new PreActionExecute() {
         @Override
         public ActionInParam invoke() throws CPException {
            return new DestroyEntityAction.ExecuteParam(vmMoId, MoType.VIRTUAL_MACHINE);
         }
      }, null, null);

      return actionLink;
   }

   /**
    * Builds a write lock on the clone UUID whose contendsOn returns true only for locks from
    * CreateSingleCloneTask, DeleteSingleCloneTask, PowerOnSingleCloneTask or
    * ResyncSingleCloneTask. For example, another DeleteSingleCloneTask lock contends, while a
    * ForceSweepParentVmTask lock does not.
    */
   private static LockManager.InterTaskLock getDeleteSingleCloneLock(final String cloneUUID) {
      return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
         DeleteSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(final LockManager.InterTaskLock otherLock) {
            return !(otherLock.taskClz != CreateSingleCloneTask.class
               && otherLock.taskClz != DeleteSingleCloneTask.class
               && otherLock.taskClz != PowerOnSingleCloneTask.class
               && otherLock.taskClz != ResyncSingleCloneTask.class);
         }
      };
   }
}
