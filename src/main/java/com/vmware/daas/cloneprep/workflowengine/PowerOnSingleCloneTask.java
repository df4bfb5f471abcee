/*
 * Powers on the single VM behind one clone. The constructor resolves the clone UUID to a VM
 * through the vCenter subsystem and fails if none is found. It then queues one power-on action for
 * that VM's moid, sets a write lock named by the clone UUID, and creates the task state with its
 * total shares taken from the queued actions.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.action.PowerOnVmAction;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPEntityNotFoundException;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.dataobject.BaseTaskStateDo;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;

import java.util.UUID;

public class PowerOnSingleCloneTask extends SingleCloneTask {
   private final IVcSubsystem vcSubsystem;
   
   public PowerOnSingleCloneTask(final Request request, final IVcSubsystem vcSubsystem, final String cloneUUID) throws CPException {
      super(request, cloneUUID);
      
      Assert.notNull(request, "Request is null.");
      Assert.notNull(vcSubsystem, "VcSubsystem is null");
      this.vcSubsystem = vcSubsystem;
      
      // The lookup uses the inherited cloneUuid field rather than the constructor argument.
      CPVirtualMachine cpVm = this.vcSubsystem.getVirtualMachineByCloneUUID(cloneUuid);
      if (cpVm == null) {
         throw new CPEntityNotFoundException("Failed to retrieve vm moid based on clone uuid: " + cloneUuid);
      }
      final String vmMoId = cpVm.getMoid();
      // This must come before the share count on the task state, which is summed over the actions
      // queued so far.
      addActionLink(constructActionLinkForPowerOnVm(vmMoId));
      
      setInterTaskLock(getPowerOnSingleCloneLock(cloneUuid));
      final TaskStateDo taskDo = new BaseTaskStateDo(UUID.randomUUID().toString(), this.getClass().getSimpleName());
      taskDo.setTotalShares(Util.getTotalShares(getActions()));
      setTaskState(taskDo);
   }
   
   private ActionLink constructActionLinkForPowerOnVm(final String vmMoId) {
      Assert.notNull(vmMoId, "Vm MoId is null");

      PowerOnVmAction powerOnAction = new PowerOnVmAction(this, this.vcSubsystem, null);
      ActionLink actionLink = new ActionLink(powerOnAction,
            new PreActionExecute() {
               @Override
               public ActionInParam invoke() throws CPException {
                  return new PowerOnVmAction.ExecuteParam(vmMoId);
               }
            }, null, null);
      return actionLink;
   }
   
   private static LockManager.InterTaskLock getPowerOnSingleCloneLock(final String cloneUUID) {
      return new LockManager.InterTaskLock(cloneUUID, LockManager.InterTaskLock.LOCK_TYPE.WRITE, PowerOnSingleCloneTask.class) {
         @Override
         protected boolean contendsOn(LockManager.InterTaskLock otherLock) {
            // Contention depends only on the other lock's task class. Create, delete, power-on and
            // resync tasks conflict with this one, and every other task class does not.
            if (otherLock.taskClz == CreateSingleCloneTask.class || otherLock.taskClz == DeleteSingleCloneTask.class
                  || otherLock.taskClz == PowerOnSingleCloneTask.class || otherLock.taskClz == ResyncSingleCloneTask.class) {
               return true;
            }
            
            return false;
         }
      };
   }
}
