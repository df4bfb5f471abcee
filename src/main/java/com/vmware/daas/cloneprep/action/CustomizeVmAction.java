/*
 * Applies a named customization specification to a VM given at execute time through ExecuteParam,
 * by calling customizeVm on the vCenter subsystem. It installs no callback of its own, so
 * completion goes through the vcCallback it inherits.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

public class CustomizeVmAction extends VcAction {

   private static final Logger logger = Logger.getLogger(CustomizeVmAction.class);

   // name of the customization specification to apply to clone
   private String specName;
   private String vmMoId;

   /**
    * The constructor accepts null; the null check happens in execute.
    */
   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(String vmMoId) {
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return vmMoId;
      }
   }

   public CustomizeVmAction(
      Task parentTask,
      IVcSubsystem vcSubsystem,
      String rpMoid,
      String specName
   ) {
      super(parentTask, vcSubsystem, rpMoid);

      this.specName = specName;
      // Share count 5, the lowest of the actions here.
      this.mSharesNum = 5;

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new CustomizeVmAction with spec " + specName + " for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
         "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam) actionParams;
      this.vmMoId = param.getVmMoId();

      Assert.notNull(this.vmMoId, "vm moid is null");

      if (logger.isDebugEnabled()) {
         logger.debug("Executing CustomizeVmAction on vm: " + this.vmMoId);
      }

      // specName is passed as given; the constructor does not check it for null or empty.
      mVcSubsystem.customizeVm(vmMoId, specName, vcCallback);
   }
}
