/*
 * Moves a VM to another host through vCenter and keeps the cached VM's host in step. execute
 * records the VM and host MoIds on the action, installs a fresh RelocateVmCallback and starts
 * relocateVm. When the task succeeds, the callback reads those fields and updates the host of the
 * cached VM.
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

import org.apache.commons.lang3.StringUtils;

/**
* Relocates a VM to a given host.
*/

public class RelocateVmAction extends VcAction {

   private static final Logger logger = Logger.getLogger(RelocateVmAction.class);
   /**
    * Set in execute before the relocate starts and read by the callback on completion; both are
    * asserted non-null by then.
    */
   private String vmMoId;
   private String hostMoId;

   /**
    * Vcallback for RelocateVmAction - Update host info of the VM.
    */
   public class RelocateVmCallback extends VcCompletionCallback {
      private RelocateVmCallback(final VcAction action) {
         super(action);
      }

      @Override
      public void invoke(final VcTaskStatus status, final Object result) {
         try {
            // Only success touches the cache, and nothing is updated if the VM is not found in the
            // cache.
            if (status == VcTaskStatus.Success) {
               final CPVirtualMachine vm =
                     mVcSubsystem.getVirtualMachineByMoid(vmMoId);
               if (vm != null) {
                  vm.updateHost(hostMoId);
               }
            }
         } catch (Exception e) {
            // Cache errors are only logged, so the base completion handling in finally always
            // runs.
            logger.warn("Exception encountered during RelocateVmCallback handling", e);
         } finally {
            super.invoke(status, result);
         }
      }
   }

   public RelocateVmAction(final Task parentTask, final IVcSubsystem vcSubsystem,
         final String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      mSharesNum = 10;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      final ExecuteParam inParam = (ExecuteParam) actionParams;
      // A new callback on each execute, reading the VM and host of this run.
      vcCallback = new RelocateVmCallback(this);
      this.vmMoId = inParam.getVmMoId();
      Assert.notNull(this.vmMoId, "NULL VM passed for RelocateVmAction");
      this.hostMoId = inParam.getHostMoId();
      Assert.notNull(this.hostMoId, "NULL HOST passed for RelocateVmAction");
      mVcSubsystem.relocateVm(this.vmMoId, this.hostMoId, vcCallback);
   }

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;
      private String hostMoId;

      public ExecuteParam(final String vmMoId, final String hostMoId) {
         // Empty strings are rejected here as well as null, while execute only asserts non-null.
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         Assert.that(StringUtils.isNotEmpty(hostMoId), "hostMoId should not be null!");
         this.vmMoId = vmMoId;
         this.hostMoId = hostMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }

      public String getHostMoId() {
         return hostMoId;
      }
   }
}
