/*
 * Removes a VM's PCI passthrough device with one vCenter reconfigure, and in the same reconfigure
 * writes the VM's vGPU profile id into its extraConfig. A caller builds the action and then calls
 * execute with an ExecuteParam that carries the VM moid. execute resolves the VM through
 * mVcSubsystem. It then reports the outcome through the inherited vcCallback in one of two ways:
 * at once, when there is nothing to remove, or when the asynchronous reconfigure task finishes.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualMachineConfigSpec;
import com.vmware.vim25hic.VirtualPCIPassthrough;

import java.util.Arrays;

public class RemoveVgpuDeviceAction extends VcAction {
   private static final Logger logger = Logger.getLogger(RemoveVgpuDeviceAction.class);

   /**
    * Input for execute; the constructor rejects a null moid, so getVmMoId never returns null for
    * an instance built here.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String vmMoid;

      public ExecuteParam(String vmMoid) {
         Assert.notNull(vmMoid, "NULL vm moid passed.");
         this.vmMoid = vmMoid;
      }

      public String getVmMoId() {
         return vmMoid;
      }
   }

   public RemoveVgpuDeviceAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid)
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
      Assert.notNull(inParam.getVmMoId(), "NULL VM passed for RemoveVgpuDeviceAction");

      String vmMoid = inParam.getVmMoId();
      // The lookup yields null for a moid it cannot resolve; that case becomes a CPException here
      // instead of failing later on a null VM.
      CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoid);
      if (vm == null) {
         throw new CPException("Failed to retrieve VM. moid = " + vmMoid);
      }

      VirtualPCIPassthrough ptDevice = vm.getPassthruDevice();
      if (ptDevice == null) {
         if (logger.isDebugEnabled()) {
            logger.debug("VM: " + vmMoid + " does not have passthrough device. No reconfig is needed.");
         }
         // Completes through the same callback a real reconfigure would use, so the workflow moves
         // on without any vCenter call.
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      // The profile id is read from the cached VM before the device is removed and is written
      // under the MASTER_VM_VGPU_PROFILE_ID extraConfig key.
      OptionValue[] extraConfig = new OptionValue[1];
      extraConfig[0] = new OptionValue();
      extraConfig[0].setKey(VcConstants.ExtraConfigKey.MASTER_VM_VGPU_PROFILE_ID.toString());
      extraConfig[0].setValue(vm.getVgpuProfileId());

      VirtualDeviceConfigSpec spec = new VirtualDeviceConfigSpec();
      spec.setOperation(VirtualDeviceConfigSpecOperation.REMOVE);
      spec.setDevice(ptDevice);
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      // Both the device removal and the extraConfig entry go into one VirtualMachineConfigSpec, so
      // they are applied by a single reconfigure task.
      reconfigSpec.getDeviceChange().add(spec);
      reconfigSpec.getExtraConfig().addAll(Arrays.asList(extraConfig));

      // Asynchronous: execute returns once the request is submitted, and the result arrives later
      // through vcCallback.
      mVcSubsystem.reconfigVm(vmMoid, reconfigSpec, vcCallback);
   }
}
