/*
 * Clears the change-tracking flags of a parent vm with one vSphere reconfigure, whose extraConfig
 * sets the VM-level and scsi0 ctkEnabled keys to empty values. execute takes the target moid from
 * its ExecuteParam, builds the spec with createReconfigSpec and passes it to the vc subsystem
 * along with the callback set up in the constructor. The callback turns any outcome into success,
 * logging a warning first when the task did not succeed.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Action to remove existing "ctkEnabled" and scsi0 "ctkEnabled" entries in a vm.*/
public class ReconfigParentVmCtkAction extends VcAction {

   private static final Logger log = 
         Logger.getLogger(ReconfigParentVmCtkAction.class);

   /**
    * Set by execute before the reconfig is issued, so the callback can name the vm in its warning.
    */
   private String parentVmMoId;

   /** Input param naming the vm whose ctkEnabled entries are removed. */
   public static class ExecuteParam implements ActionInParam {
      private final String parentVmMoId;

      public ExecuteParam(String parentVmMoId) {
         // Rejects a null moid when the param is built, so execute can read the field without its
         // own check.
         Assert.notNull(parentVmMoId, "parentVmMoId is null.");
         this.parentVmMoId = parentVmMoId;
      }
   }

   /** Completion callback for parent vm ctk reconfig action; always reports success. */
   public class ReconfigParentVmCtkActionCallback extends VcCompletionCallback {
      private ReconfigParentVmCtkActionCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(final VcTaskStatus resultCode, final Object result) {
         // Any status other than Success, including null, is only logged here and is not passed
         // on.
         if (resultCode != VcTaskStatus.Success) {
            log.warn(
                  "Removal of ctkEnabled entry of parent vm " + parentVmMoId
                        + " didn't succeed. As a result instant clone might fail.");
         }
         // Reports Success with no result whatever the task status, so a failed ctk removal never
         // fails the enclosing task.
         super.invoke(VcTaskStatus.Success, null);
      }
   }

   public ReconfigParentVmCtkAction(Task parentTask, IVcSubsystem vcSubsystem,
         String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      this.vcCallback = new ReconfigParentVmCtkActionCallback(this);
      super.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The cast is unchecked, so a null param or another ActionInParam type fails here with a
      // NullPointerException or ClassCastException before any vc call is made.
      ExecuteParam inParam = (ExecuteParam) actionParams;
      parentVmMoId = inParam.parentVmMoId;
      VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();

      if (log.isDebugEnabled()) {
         log.debug("About to remove the ctkEnabled entry of parent vm "
               + parentVmMoId);
      }
      mVcSubsystem.reconfigVm(parentVmMoId, reconfigSpec, vcCallback);
   }

   protected VirtualMachineConfigSpec createReconfigSpec() throws CPException {
      VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<>();

      // ctkEnabled should be removed
      xConfig.put(VcConstants.ExtraConfigKey.CTK_ENABLED, "");
      // In the vSphere reconfigure API an empty extraConfig value deletes that key, so both
      // entries are removed rather than set to blank.
      xConfig.put(VcConstants.ExtraConfigKey.SCSI_0_CTK_ENABLED, "");
      List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);
      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      return reconfigSpec;
   }
}
