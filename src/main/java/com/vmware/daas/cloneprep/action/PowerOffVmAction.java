/*
 * Powers off a single VM through the vCenter subsystem, skipping the vCenter call when the VM is
 * already off. execute validates the input, records the VM MOID and vGPU flag, then either calls
 * powerOff asynchronously or invokes the callback at once with Success. Both paths finish in
 * PowerOffVmCallback, which passes results on to the base completion handling. When vCenter
 * rejects the call for an invalid power state, the callback re-checks the VM and reports Success
 * if it is in fact powered off.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Action for powering off a VM.
 */
public class PowerOffVmAction extends VcAction {
   /**
    * Input holding the MOID of the VM to power off; the constructor rejects a null or empty id.
    */
   public static class ExecuteParam implements ActionInParam {

      private final String moid;

      public ExecuteParam(String vmMoId) {
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         moid = vmMoId;
      }

      public String getVmMoId() {
         return moid;
      }
   }

   private static final Logger logger = Logger.getLogger(PowerOffVmAction.class);

   private String vmMoid;
   /**
    * Set to true in execute when the cached VM carries a vGPU profile id.
    */
   private boolean isVgpu;

   public class PowerOffVmCallback extends VcCompletionCallback {

      private PowerOffVmCallback(VcAction action) {
         super(action);
      }

      /**
       * Processes the callback.
       */
      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Marks that super.invoke already ran with a substituted Success, so the finally block
         // does not report the outcome a second time.
         boolean skip = false;
         try {
            // A result that is not a subsystem exception, such as the null passed on success,
            // falls through to finally and is forwarded unchanged.
            if (!(result instanceof CPVcSubsystemException)) {
               return;
            }
            CPVcSubsystemException e = (CPVcSubsystemException) result;
            // An invalid-power-state error may only mean the VM is already off, so the power state
            // is queried again before the error is accepted.
            if (e.isInvalidPowerState()) {
               try {
                  // In case we get msg "The attempted operation cannot be performed in the current state (Powered off)."
                  // Check power state of the VM, treat as successful if it is powered off.
                  if (!mVcSubsystem.isVmPoweredOff(vmMoid)) {
                     logger.error("VM: " + vmMoid + " power state still powered on.");
                     return;
                  } else {
                     logger.warn("VM: " + vmMoid + " is already powered off");
                     skip = true;
                     super.invoke(VcTaskStatus.Success, null);
                  }
               } catch (CPException cpex) {
                  logger.error("Failed to power off VM: " + vmMoid + " due to invalid power state, vm is not powered off.");
                  return;
               }
            } else {
               logger.error("Failed to power off VM: " + vmMoid + ", retrying.");
               return;
            }
         } catch (Exception e) {
            logger.warn("Exception encountered during callback handling", e);
            return;
         } finally {
            if (!skip) {
               super.invoke(status, result);
            }
         }
      }
   }

   /**
    * Constructor.
    *
    * @param vcSubsystem
    *           the vCenter communication subsystem.
    */
   public PowerOffVmAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      this.vcCallback = new PowerOffVmCallback(this);
      mSharesNum = 12;
   }

   /**
    * Executes the asynchronous task.
    *
    * @param actionParams
    *           the parameter for powering off a virtual machine.
    *
    * @throws CPException
    *            exception.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.that(getResult() != TaskStateDo.CompletionResult.Canceled, "Executing a canceled action.");
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "actionParams is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
      vmMoid = param.getVmMoId();
      // The cached VM is looked up only to record whether it has a vGPU profile.
      CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoid);
      if (vm.getVgpuProfileId() != null) {
         isVgpu = true;
      }

      // An already powered-off VM completes synchronously through the same callback; otherwise
      // powerOff runs asynchronously and calls it when vCenter finishes.
      if (mVcSubsystem.isVmPoweredOff(vmMoid)) {
         // check if VM is powered off, if yes, skip calling mVcSubsystem.powerOff call
         if (logger.isDebugEnabled()) {
            logger.debug("Not powering off VM:" + vmMoid + " as it is already in powered off state.");
         }
         this.vcCallback.invoke(VcTaskStatus.Success, null);
      } else {
         if (logger.isDebugEnabled()) {
            logger.debug("About to power off VM:" + vmMoid);
         }
         mVcSubsystem.powerOff(vmMoid, this.vcCallback);
      }
   }
}
