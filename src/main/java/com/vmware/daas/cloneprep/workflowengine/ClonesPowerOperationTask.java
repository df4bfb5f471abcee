/*
 * Builds a workflow task that applies one power operation to a list of clones on one vCenter. The
 * constructor validates the spec, gets a vCenter subsystem, checks the vCenter version and adds a
 * single action that runs one SingleClonePowerOperationTask per clone UUID. Each subtask resolves
 * its clone to a VM moid while it is being built and queues the power actions for its operation in
 * order. It also holds a per-clone write lock that contends with the other clone task classes it
 * lists. Both levels take their total progress shares from the actions they added.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.ExecuteMultipleTasksAction;
import com.vmware.daas.cloneprep.action.PowerOffVmAction;
import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.action.ShutdownVmAction;
import com.vmware.daas.cloneprep.action.WaitThenPowerOffCloneAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPEntityNotFoundException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVcVersionException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.VcConfig;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcSubsystemFactory;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.daas.vimclient.Version;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Represents a task that runs one power operation (power on, shutdown, power off or reboot)
 * on each of the given clones.
 */
public class ClonesPowerOperationTask extends ProgressRegisterableTask implements ActionListGenerator {
   private static final Logger logger = Logger.getLogger(ClonesPowerOperationTask.class);

   private final IVcSubsystem vcSubsystem;
   private final ServiceEndPoint srvEndpoint;
   private final CloneActivationSpec activationSpec;
   private final ClonePowerOperationType operation;

   /**
    * @param request valid Request object
    * @param activationSpec the VC and the clones to run the operation on
    * @param operation the power operation to run
    */
   public ClonesPowerOperationTask(final Request request,
                                   final CloneActivationSpec activationSpec,
                                   final ClonePowerOperationType operation)
      throws CPException {
      super(request);
      Assert.notNull(request, "Request is null");
      Assert.notNull(operation, "Power operation is null");
      Assert.notNull(activationSpec, "Input clone uuids is null or empty");
      Assert.notNull(activationSpec.vcConnSpec, "VcConnectionSpec cannot be null");
      // The array must be non-null and hold at least one UUID, so an empty list fails here before
      // any vCenter work.
      Assert.notNullOrEmpty(activationSpec.cloneUUIDs, "Clone UUIDs must be supplied");
      Assert.notNull(activationSpec.vcConnSpec.vcConnId, "VcConnectionSpec has null connection Id");

      VcConfig.VcConnectionSpec vcSpec = activationSpec.vcConnSpec;
      this.activationSpec = activationSpec;
      this.operation = operation;

      // A null parentsDisabled is passed as false through Boolean.TRUE.equals, so callers may
      // leave it unset.
      VimClientConfig vcConfig = new VimClientConfig(vcSpec.vcConnId.urlEndPoint,
         vcSpec.vcConnId.userName, vcSpec.password, true, vcSpec.sslCertThumbprint,
         vcSpec.sslCertThumbprintAlgo, vcSpec.computePolicies, vcSpec.featureSet,
         Boolean.TRUE.equals(vcSpec.parentsDisabled));
      // The subsystem comes from the factory singleton for this config; the null check below runs
      // only after the service endpoint is built.
      this.vcSubsystem = VcSubsystemFactory.getInstance().getVcSubsystem(vcConfig);
      this.srvEndpoint = new ServiceEndPoint(ServiceEndPoint.ServiceEndPointType.VirtualCenter,
         vcSpec.vcConnId.urlEndPoint);
      Assert.notNull(this.vcSubsystem, "vcSubsystem is null");
      // The version is queried and checked before build runs, so no action is added until the
      // vCenter version has been looked at.
      VcVersion version = this.vcSubsystem.getVcVersion();
      version.validateVersionSupport();

      // build returns exactly one link for vCenter 6.0.0 or later and throws
      // CPUnsupportedVcVersionException for anything older.
      addActionLinks(build(version));
      TaskStateDo taskDo =
         new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      // Shares are summed over the actions already added, so this step depends on addActionLinks
      // having run first.
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }

   /**
    * Each subtask is built here, and its constructor looks up the VM, so one unknown clone UUID
    * fails the whole task with CPEntityNotFoundException. For cloneUUIDs {"a", "b"} this yields
    * two subtasks run by one ExecuteMultipleTasksAction; a repeated UUID yields two subtasks for
    * the same clone.
    */
   private ActionLink createActionLinkForPowerOperationTasks() throws CPException {
      List<SingleClonePowerOperationTask> subTasks = new ArrayList<>();
      for (String cloneUuid : this.activationSpec.cloneUUIDs) {
         subTasks.add(new SingleClonePowerOperationTask(getRequest(), this.vcSubsystem, cloneUuid,
            this.operation));
      }
      ExecuteMultipleTasksAction action = new ExecuteMultipleTasksAction(this,
         subTasks.toArray(new SingleClonePowerOperationTask[subTasks.size()]), this.srvEndpoint);
      // The link has no pre-execute callback, because each subtask already carries its own clone
      // UUID.
      return new ActionLink(action, null, null, null);
   }

   @Override
   public List<ActionLink> build(final VcVersion version) throws CPException {
      List<ActionLink> actionLinks = new ArrayList<>();
      if (version.isCompatibleWith_6_0_0()) {
         actionLinks.add(createActionLinkForPowerOperationTasks());
         return actionLinks;
      }
      throw new CPUnsupportedVcVersionException(Version.VERSION_6_0_0, version);
   }

   /**
    * Runs the power operation on a single clone:
    * POWERON powers it on; SHUTDOWN shuts the guest down and waits for the power off,
    * powering it off if it takes too long; POWEROFF powers it off; REBOOT does a SHUTDOWN,
    * then powers it on.
    */
   public static class SingleClonePowerOperationTask extends SingleCloneTask {
      /**
       * Subsystem passed down from the parent task; every action this subtask queues uses it.
       */
      private final IVcSubsystem vcSubsystem;

      public SingleClonePowerOperationTask(final Request request, final IVcSubsystem vcSubsystem,
                                           final String cloneUUID,
                                           final ClonePowerOperationType operation)
         throws CPException {
         super(request, cloneUUID);
         Assert.notNull(vcSubsystem, "VcSubsystem is null");
         this.vcSubsystem = vcSubsystem;

         // The clone is resolved to its VM now, while the task is built, not when the actions run;
         // a UUID with no VM ends construction with CPEntityNotFoundException, so no actions are
         // queued.
         CPVirtualMachine cpVm = this.vcSubsystem.getVirtualMachineByCloneUUID(cloneUuid);
         if (cpVm == null) {
            throw new CPEntityNotFoundException("Failed to retrieve vm moid based on clone uuid: "
               + cloneUuid);
         }
         // The moid is read once and captured by every action link built below.
         final String vmMoId = cpVm.getMoid();
         if (logger.isDebugEnabled()) {
            logger.debug("Power operation " + operation + " on clone " + cloneUuid + ", vm " + vmMoId);
         }

         // Links run in the order they are added. SHUTDOWN queues a guest shutdown followed by a
         // wait that powers the VM off if needed. REBOOT queues those same two links and then a
         // power on, giving three actions, while POWERON and POWEROFF give one each.
         switch (operation) {
            case POWERON:
               addActionLink(constructActionLinkForPowerOn(vmMoId));
               break;
            case SHUTDOWN:
               addActionLink(constructActionLinkForShutdown(vmMoId));
               addActionLink(constructActionLinkForWaitThenPowerOff(vmMoId));
               break;
            case POWEROFF:
               addActionLink(constructActionLinkForPowerOff(vmMoId));
               break;
            case REBOOT:
               addActionLink(constructActionLinkForShutdown(vmMoId));
               addActionLink(constructActionLinkForWaitThenPowerOff(vmMoId));
               addActionLink(constructActionLinkForPowerOn(vmMoId));
               break;
            // Not reached for the four current constants; a new ClonePowerOperationType without a
            // case here ends in Assert.fail.
            default:
               Assert.fail("Unknown power operation " + operation);
         }

         // Lock keyed by this clone's UUID; its contention rule is defined in
         // getSingleClonePowerOperationLock.
         setInterTaskLock(getSingleClonePowerOperationLock(cloneUuid));
         TaskStateDo taskDo =
            new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
         // Shares are counted after the switch has queued the links, so all three actions of a
         // reboot count.
         taskDo.setTotalShares(Util.getTotalShares(getActions()));
         setTaskState(taskDo);
      }

      /**
       * The action is created without the moid; the PreActionExecute callback supplies it as the
       * execute parameter when the link runs.
       */
      private ActionLink constructActionLinkForPowerOn(final String vmMoId) {
         PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcSubsystem, null);
         return new ActionLink(powerOnAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new PowerOnVmAction.ExecuteParam(vmMoId);
            }
         }, null, null);
      }

      /**
       * Same pattern as the power-on link: the moid is handed to the shutdown action through its
       * execute parameter.
       */
      private ActionLink constructActionLinkForShutdown(final String vmMoId) {
         ShutdownVmAction shutdownAction = new ShutdownVmAction(this, this.vcSubsystem, null);
         return new ActionLink(shutdownAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new ShutdownVmAction.ExecuteParam(vmMoId);
            }
         }, null, null);
      }

      /**
       * Same pattern: the wait action receives the moid when it runs and powers the VM off if the
       * shutdown has not stopped it.
       */
      private ActionLink constructActionLinkForWaitThenPowerOff(final String vmMoId) {
         WaitThenPowerOffCloneAction waitForPowerOff =
            new WaitThenPowerOffCloneAction(this, this.vcSubsystem, null);
         return new ActionLink(waitForPowerOff, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new WaitThenPowerOffCloneAction.ExecuteParam(vmMoId);
            }
         }, null, null);
      }

      /**
       * Same pattern: the moid reaches the power-off action through its execute parameter.
       */
      private ActionLink constructActionLinkForPowerOff(final String vmMoId) {
         PowerOffVmAction powerOffAction = new PowerOffVmAction(this, this.vcSubsystem, null);
         return new ActionLink(powerOffAction, new PreActionExecute() {
            @Override
            public ActionInParam invoke() throws CPException {
               return new PowerOffVmAction.ExecuteParam(vmMoId);
            }
         }, null, null);
      }

      /**
       * A WRITE lock tagged with this task class. contendsOn compares only the other lock's task
       * class and returns true for create, delete, power-on, resync and other power-operation
       * tasks.
       */
      private static LockManager.InterTaskLock getSingleClonePowerOperationLock(final String cloneUUID) {
         return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE,
            SingleClonePowerOperationTask.class) {
            @Override
            protected boolean contendsOn(final LockManager.InterTaskLock otherLock) {
               return otherLock.taskClz == CreateSingleCloneTask.class
                  || otherLock.taskClz == DeleteSingleCloneTask.class
                  || otherLock.taskClz == PowerOnSingleCloneTask.class
                  || otherLock.taskClz == ResyncSingleCloneTask.class
                  || otherLock.taskClz == SingleClonePowerOperationTask.class;
            }
         };
      }
   }
}
