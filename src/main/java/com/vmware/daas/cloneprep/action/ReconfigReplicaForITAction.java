/*
 * Updates the replicas recorded for one IT so that they carry that IT vm's current instance uuid.
 * execute looks up the IT vm, asks the vc subsystem for the replicas matching the current
 * ClonePrepContext uuid and the IT moid, and calls reconfigReplicaForIT for each. Lookup and
 * per-replica failures are only logged, and every path through execute that completes normally
 * reports Success through vcCallback. As a result, one bad replica neither stops the others nor
 * fails the task.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.Arrays;
import java.util.Set;

/**
 * Action to reconfigure all replicas created from single IT.
 *
 */
public class ReconfigReplicaForITAction extends VcAction {

   private static final Logger logger = Logger.getLogger(ReconfigReplicaForITAction.class);
   private String rpMoid;
   private String itMoid;

   public static class ExecuteParam implements ActionInParam {

      private String itMoid;

      public ExecuteParam(String itMoId) {
         this.itMoid = itMoId;
      }

   }

   /**
    *
    * @param parentTask
    *           - parent task
    * @param vcSubsystem
    *           - the vc subsystem
    * @param rpMoid
    *           - moid of the resource pool
    */
   public ReconfigReplicaForITAction(Task parentTask, IVcSubsystem vcSubsystem,
         String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      this.rpMoid = rpMoid;
      super.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The cast is unchecked, so a null param or another ActionInParam type fails here with an
      // exception instead of reaching the callback.
      ExecuteParam inParam = (ExecuteParam) actionParams;
      this.itMoid = inParam.itMoid;

      CPVirtualMachine itVm = mVcSubsystem.getVirtualMachineByMoid(itMoid);
      // An IT moid missing from the cache is treated as nothing to do, not as an error.
      if (itVm == null) {
         // This is a case where the IT Id is not known to us.
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }

      Set<String> matchingReplicaVMs = null;
      try {
         // A lookup failure is logged and leaves the set null, which the check below treats the
         // same as finding no matches.
         matchingReplicaVMs = mVcSubsystem.findMatchingReplicasForIT(
               ClonePrepContext.get().getClonePrepUuid(), itMoid);
      } catch (CPException e) {
         logger.warn("Failed to find matching replica for IT: "
               + itMoid, e);
      }

      if (matchingReplicaVMs == null || matchingReplicaVMs.isEmpty()) {
         vcCallback.invoke(VcTaskStatus.Success, null);
         return;
      }
     
      if (logger.isDebugEnabled()) {
         logger.debug("Reconfigure replica vms: "
               + Arrays.toString(matchingReplicaVMs.toArray())
               + " with new " + VcConstants.ExtraConfigKey.CP_INTERNAL_TEMPLATE_UUID + " as: "
               + itVm.getInstanceUuid());
      }

      // Every replica gets the same instance uuid; a CPException for one replica is logged and the
      // loop moves on to the next.
      for (String replicaVmMoid : matchingReplicaVMs) {
         try {
            mVcSubsystem.reconfigReplicaForIT(replicaVmMoid,
                  itVm.getInstanceUuid());
         } catch (CPException e) {
            logger.warn("Failed to reconfigure replica: "
                  + replicaVmMoid + "for IT: " + itMoid, e);
         }
      }

      // Success is reported even if some or all of the replica reconfigs threw.
      vcCallback.invoke(VcTaskStatus.Success, null);
   }
}
