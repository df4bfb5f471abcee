/*
 * Sets a VM's instance UUID to a caller-supplied value and then checks that vCenter actually
 * stored it. The constructor stores cloneUuid and replaces vcCallback with
 * SetInstanceUuidCallback. execute records the VM moid and submits a reconfigure. When that task
 * finishes, the callback reads config.instanceUuid back into resultingUuid and turns a mismatch
 * into an error. vmMoid and resultingUuid are shared between execute and the callback, so execute
 * must run before the callback fires.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInvalidCloneUuidException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import org.apache.commons.lang3.StringUtils;

public class SetVmUuidAction extends VcAction {
   private static final Logger logger = Logger.getLogger(SetVmUuidAction.class);
   private final String cloneUuid;
   private String resultingUuid;
   /**
    * Set by execute and read by the callback; null until execute runs.
    */
   private String vmMoid;
   
   public static class ExecuteParam implements ActionInParam {
      private final CPVirtualMachine vm;

      public ExecuteParam(CPVirtualMachine vm) {
         Assert.notNull(vm, "NULL vm passed.");
         this.vm = vm;
      }

      public CPVirtualMachine getVirtualMachine() {
         return vm;
      }
   }

   // Verifies after the reconfig that VC accepted the requested instance UUID
   public class SetInstanceUuidCallback extends VcCompletionCallback {
      private SetInstanceUuidCallback(VcAction action) {
         super(action);
      }
      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Set true whenever super.invoke has already been called on a path, so the finally block
         // does not report a second time. Example: status Success and a read-back equal to
         // cloneUuid returns at the match check with skip false, so finally forwards Success and
         // the original result.
         boolean skip = false;
         try {
            // A failed reconfigure is passed on unchanged, without reading the UUID back.
            if (status != VcTaskStatus.Success) {
               skip = true;
               super.invoke(status, result);
               return;
            }
            try {
               // Reads the value vCenter holds after the reconfigure; either exception type is
               // reported as Error with that exception as the result.
               resultingUuid = mVcSubsystem.getSingleProperty(vmMoid, MoType.VIRTUAL_MACHINE,
                                                              "config.instanceUuid", String.class);
            } catch(CPVcSubsystemException e) {
               logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
               skip = true;
               super.invoke(VcTaskStatus.Error, e);
               return;
            } catch(CPVcException e) {
               logger.error("Failed to validate setting of instance UUID for VM: " + vmMoid, e);
               skip = true;
               super.invoke(VcTaskStatus.Error, e);
               return;
            }

            // StringUtils.equals is null-safe, so a null read-back against the non-empty cloneUuid
            // counts as a mismatch.
            if(StringUtils.equals(resultingUuid, cloneUuid)) {
               return;
            }
            String message = "Client supplied clone uuid: " + 
                  cloneUuid + " for vm: " + vmMoid + " did not get accepted by VC.  " +
                  "The clone instance UUID is shown as " + resultingUuid;
            logger.error(message);
            skip = true;
            super.invoke(VcTaskStatus.Error, new CPInvalidCloneUuidException(message));
         } catch(Exception e) {
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            if (!skip) {
               super.invoke(status, result);
            }
         }
      }
   }

   public SetVmUuidAction(Task parentTask, IVcSubsystem vcSubsystem, String cloneUuid, String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      Assert.that(StringUtils.isNotEmpty(cloneUuid), "Null param: cloneUuid");
      this.cloneUuid = cloneUuid;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new SetVmUuidAction for Task " + parentTask);
      }
      // Must be installed before execute, because execute hands vcCallback to reconfigVm.
      vcCallback = new SetInstanceUuidCallback(this);
      mSharesNum = 5;
   }

   /**
    * Null until the read-back succeeds; after a mismatch it holds vCenter's value, not cloneUuid.
    */
   public String getResultingUuid() {
      return resultingUuid;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());

      ExecuteParam inParam = (ExecuteParam)actionParams;
      Assert.notNull(inParam.getVirtualMachine() != null, "NULL VM passed");
      CPVirtualMachine vm = inParam.getVirtualMachine();
      // Stored in a field so the callback can read the same VM's property after the task
      // completes.
      this.vmMoid = vm.getMoid();
      
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      reconfigSpec.setInstanceUuid(cloneUuid);
      // Only instanceUuid is set in the spec, so the reconfigure changes nothing else on the VM.
      mVcSubsystem.reconfigVm(vmMoid, reconfigSpec, vcCallback);
   }
}
