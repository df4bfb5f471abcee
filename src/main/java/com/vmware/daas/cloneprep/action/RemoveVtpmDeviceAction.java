/*
 * Removes a VM's virtual TPM device through a vCenter reconfigure. execute takes an ExecuteParam
 * with the VM moid and resolves the VM through mVcSubsystem. If the VM has no vTPM, it reports
 * success straight to the inherited vcCallback. Otherwise it submits a reconfigure with a single
 * REMOVE device change, and vcCallback receives that task's result.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualTPM;

public class RemoveVtpmDeviceAction extends VcAction {
   private static final Logger logger = Logger.getLogger(RemoveVtpmDeviceAction.class);

   // Input parameter class that carries the moid of the VM
   public static class ExecuteParam implements ActionInParam {
      private final String vmMoid;

      /**
       * A null moid is rejected here, so execute's own null check on getVmMoId cannot fire for
       * instances built through this constructor.
       */
      public ExecuteParam(String vmMoid) {
         Assert.notNull(vmMoid, "NULL vm moid passed.");
         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return vmMoid;
      }
   }

   public RemoveVtpmDeviceAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid)
   {
      super(parentTask, vcSubsystem, rpMoid);
      mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException
   {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
              "ActionInParam is of the wrong type: " +  actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVtpmDeviceAction");

      String vmMoid = inParam.getVmMoId();
      // Fails with a CPException when the moid does not resolve to a VM, before any device is
      // inspected.
      CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoid);
      if (vm == null) {
         throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
      }

      // If VM's vtpm is null, we don't need to reconfigure VM.
      VirtualTPM vTPMDevice = vm.getVtpmDevice();
      if (vTPMDevice == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("VM: " + vmMoid + " does not have vTPM device. No reconfig is needed.");
         }
         // Success is reported through vcCallback instead of by returning a value, matching the
         // path a submitted reconfigure takes.
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      // Remove existing vTPM device from VM
      VirtualDeviceConfigSpec vTPMConfigSpec = new VirtualDeviceConfigSpec();
		vTPMConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
      // The device object comes from the cached VM, so the REMOVE targets the device the cache
      // currently knows about.
      vTPMConfigSpec.setDevice(vTPMDevice);

      VirtualMachineConfigSpec vmReconfigSpec = new VirtualMachineConfigSpec();
      vmReconfigSpec.getDeviceChange().add(vTPMConfigSpec);

      // Returns right after submitting; completion or failure is delivered later through
      // vcCallback.
      mVcSubsystem.reconfigVm(vmMoid, vmReconfigSpec, vcCallback);
   }
}
