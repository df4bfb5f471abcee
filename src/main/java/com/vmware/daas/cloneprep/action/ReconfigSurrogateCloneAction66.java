/*
 * Submits a vCenter reconfigure for a surrogate clone that only adds extra-config entries derived
 * from the advanced settings given at construction. execute takes the surrogate from its
 * parameter, builds the spec with createReconfigSpec and passes it to reconfigVm with the
 * vcCallback from the parent. Unlike ReconfigSurrogateCloneAction, it sets no name, UUID or device
 * changes.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vim25hic.OptionValue;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Action for configuring a surrogate replica based clone with advanced config attributes.
 */
public class ReconfigSurrogateCloneAction66 extends VcAction {

   /**
    * Advanced settings turned into extra-config keys; the same map is read each time a spec is
    * built.
    */
   private final Map<String, String> advConfigMap;
   protected CPVirtualMachine surrogate;

   public ReconfigSurrogateCloneAction66(final Task parentTask, final IVcSubsystem vcSubsystem,
                 final String rpMoid, final Map<String,String> advConfigMap) {
      super(parentTask, vcSubsystem, rpMoid);

      this.advConfigMap = advConfigMap;
      // The VCCallback is declared in the parent.
      mSharesNum = 5;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      final ExecuteParam inParam = (ExecuteParam) actionParams;

      this.surrogate = inParam.surrogateClone;
      Assert.notNull(surrogate, "Surrogate Clone is null");
      // The spec depends only on advConfigMap; the surrogate supplies just the MoId to
      // reconfigure.
      final VirtualMachineConfigSpec reconfigSpec = createReconfigSpec();

      mVcSubsystem.reconfigVm(this.surrogate.getMoid(),
            reconfigSpec, this.vcCallback);
   }

   protected VirtualMachineConfigSpec createReconfigSpec() throws CPException {
      final VirtualMachineConfigSpec reconfigSpec = new VirtualMachineConfigSpec();
      final Map<VcConstants.ExtraConfigKey, String> xConfig = new HashMap<VcConstants.ExtraConfigKey, String>();

      // Each advanced setting becomes an ExtraConfigKey entry, and those entries are then turned
      // into the OptionValues the spec carries.
      xConfig.putAll(Util.toExtraConfigs(advConfigMap));

      final List<OptionValue> extraConfigs = VcUtil.constructExtraConfigs(xConfig);

      reconfigSpec.getExtraConfig().addAll(extraConfigs);
      return reconfigSpec;
   }

   public static class ExecuteParam implements ActionInParam {

      private final CPVirtualMachine surrogateClone;

      /**
       * Holds only the surrogate VM; it has no getter, and the enclosing action's execute reads
       * the field directly.
       */
      public ExecuteParam(final CPVirtualMachine vm) {
         Assert.notNull(vm, "NULL vm passed.");

         this.surrogateClone = vm;
      }
   }
}
