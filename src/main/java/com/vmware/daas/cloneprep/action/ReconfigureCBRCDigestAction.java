/*
 * Makes sure CBRC digests are enabled on the flat-backed disks of a VM. execute fetches the VM's
 * disks and queries their digest info through checkDigestInfoResults, reporting Error through
 * vcCallback if that query fails. It then marks each flat-backed disk for a digest edit when the
 * replica is MONF or the disk's digest is off. Finally it either submits one reconfigure holding
 * all those edits or reports Success at once when none are needed.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.VirtualMachineHelper;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcConnectionException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.CbrcDeviceSpec;
import com.vmware.vim25hic.CbrcDigestInfoResult;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.RuntimeFaultFaultMsg;
import com.vmware.vim25hic.VirtualDeviceBackingInfo;
import com.vmware.vim25hic.VirtualDeviceConfigSpec;
import com.vmware.vim25hic.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25hic.VirtualDisk;
import com.vmware.vim25hic.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Reconfigure VM with CBRC Digest Info.
 * Checks the digest info of the VM's disks and re-enables the digest where needed.
 */
public class ReconfigureCBRCDigestAction extends VcAction {
   private static final Logger logger = Logger.getLogger(ReconfigureCBRCDigestAction.class);

   public ReconfigureCBRCDigestAction(final Task parentTask, final IVcSubsystem vcSubsystem,
   final String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      if(logger.isDebugEnabled()) {
         logger.debug("Creating a new ReconfigureCBRCDigestAction for Task "
               + parentTask);
      }
      mSharesNum = 5;
   }

   @Override
   public void execute(final ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "ActionInParam is of the wrong type: "
            + actionParams.getClass().getName());

      final ExecuteParam inParam = (ExecuteParam) actionParams;
      final String vmMoId = inParam.getReplicaMoId();
      Assert.notNull(vmMoId, "replicaMoId is null");

      boolean reconfigRequired = false;
      // Disks are fetched once and used both for the digest query and for building the edits.
      final VirtualDisk[] vmDisks = mVcSubsystem.getVMDisks(vmMoId);

      // A failed query ends the action here: the callback gets Error with the exception, and no
      // reconfigure is submitted.
      try {
         checkDigestInfoResults(vmMoId, vmDisks);
      } catch (final CPException e) {
         vcCallback.invoke(VcTaskStatus.Error, e);
         return;
      }
      final List<VirtualDeviceConfigSpec> deviceChanges =
            new ArrayList<VirtualDeviceConfigSpec>();

      for (final VirtualDisk disk : vmDisks) {
         final VirtualDeviceBackingInfo devBacking = disk.getBacking();
         // Only flat version 2 backings count. For a MONF replica each such disk is edited even if
         // its digest already shows enabled; otherwise only disks with the digest off are.
         // Example: two flat disks, one enabled and one not, give one edit with MONF false and two
         // with MONF true.
         if (devBacking instanceof VirtualDiskFlatVer2BackingInfo &&
               (inParam.isReplicaMONF() ||
               !((VirtualDiskFlatVer2BackingInfo)devBacking).isDigestEnabled())) {
            logger.warn("ReplicaMONF is:" + inParam.isReplicaMONF() +
                  " DIGEST enabled is: " + ((VirtualDiskFlatVer2BackingInfo)
                        devBacking).isDigestEnabled() + " after enableCBRCDigest on vm " +
                  vmMoId + ":" + disk.getKey() + ". Recovering!!");
            ((VirtualDiskFlatVer2BackingInfo)devBacking).setDigestEnabled(true);
            // The flag was set on the backing of the fetched disk object, and that same disk is
            // sent as the device of an EDIT change.
            final VirtualDeviceConfigSpec deviceSpec = new VirtualDeviceConfigSpec();
            deviceSpec.setDevice(disk);
            deviceSpec.setOperation(VirtualDeviceConfigSpecOperation.EDIT);

            deviceChanges.add(deviceSpec);
            reconfigRequired = true;
         }
      }

      // All edits go into a single reconfigure spec, so every disk changes in one vCenter task.
      if (reconfigRequired) {
         final VirtualMachineConfigSpec reconfigSpec =
               new VirtualMachineConfigSpec();
         VirtualMachineHelper.addDeviceChanges(deviceChanges, reconfigSpec);
         mVcSubsystem.reconfigVm(vmMoId, reconfigSpec, vcCallback);
      } else {
         // Nothing needs changing, so completion is reported through the callback directly, with
         // no result.
         vcCallback.invoke(VcTaskStatus.Success, null);
      }
   }

   /*
    * Queries the CBRC DIGEST INFO and
    * Throws Exception if it is unsuccessful
    * @param vmMoId Id of the VM.
    * @param vmDisks disks of the VM.
    */
   private void checkDigestInfoResults(final String vmMoId,
         final VirtualDisk[] vmDisks) throws CPException {
      // Builds one query spec per disk, keyed by its device key, each pointing at the same VM
      // reference.
      final List<CbrcDeviceSpec> cbrcDeviceSpecs = new ArrayList<CbrcDeviceSpec>();
      for (final VirtualDisk disk : vmDisks) {
         final CbrcDeviceSpec deviceSpec = new CbrcDeviceSpec();
         deviceSpec.setDeviceKey(disk.getKey());
         final ManagedObjectReference vmMor =
               MoType.VIRTUAL_MACHINE.getMoRef(vmMoId);
         deviceSpec.setVm(vmMor);
         cbrcDeviceSpecs.add(deviceSpec);
      }

      try {
         final List<CbrcDigestInfoResult> results = mVcSubsystem
               .queryDigestInfo(cbrcDeviceSpecs);
         // Every returned result must carry digest info; the first one without it stops the check.
         if (results == null) {
            throw new CPException("NULL Digest info result");
         }
         for (final CbrcDigestInfoResult result : results) {
            if (result.getInfo() == null) {
               final VcOperationContext vcOperationContext =
                     new VcOperationContext(VcOperationContext.VcOperation.QueryDigestInfo);
               // A vCenter fault on a result is wrapped with the QueryDigestInfo operation
               // context; a result with neither info nor fault is reported as the digest not being
               // enabled.
               if (result.getFault() != null) {
                  throw new CPVcSubsystemException(result.getFault(),
                        vcOperationContext);
               } else {
                  throw new CPException("Digest not enabled");
               }
            }
         }
      } catch (CPInternalErrorException | RuntimeFaultFaultMsg |
            CPVcConnectionException e) {
         // Internal, runtime-fault and connection errors from the query are logged, then rethrown
         // wrapped in a CPException that keeps the original as its cause.
         logger.warn("QueryDigestInfo on " + vmMoId + " threw " + e);
         throw new CPException("Error in QueryDigestInfo", e);
      }
   }

   public static class ExecuteParam implements ActionInParam {

      private final String replicaMoId;
      /**
       * MONF flag of the replica; when true, every flat-backed disk is re-edited regardless of its
       * digest state.
       */
      private boolean replicaMONF = false;

      /** Input parameters to execute the action
        * @param vmMoId MoId of the VM whose digest info needs to be checked.
        * @param replicaMONF the MONF flag of the replica. True if replica is NF.
        */
      public ExecuteParam(final String vmMoId, final boolean replicaMONF) {
         Assert.notNull(vmMoId, "NULL vm passed.");

         this.replicaMoId = vmMoId;
         this.replicaMONF = replicaMONF;
      }

      public String getReplicaMoId() {
         return replicaMoId;
      }

      public boolean isReplicaMONF() {
         return replicaMONF;
      }
   }
}
