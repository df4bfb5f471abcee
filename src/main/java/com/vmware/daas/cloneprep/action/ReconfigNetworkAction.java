package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.VirtualEthernetCard;
import com.vmware.vim25hic.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25hic.VirtualMachineConfigSpec;

import java.util.ArrayList;

/**
 * Action to reconfigure a vm with input networks.
 */
public class ReconfigNetworkAction extends VcAction {

   /**
    * Shared by execute and the completion callback: instruction is set in execute and read when
    * the reconfig task completes, so one instance handles one reconfig at a time.
    */
   private static final Logger log =
         Logger.getLogger(ReconfigNetworkAction.class);

   private final String[] networkMoIds;
   private VcUtil.NetworkConfigInstruction instruction;
   private String vmMoId;

   /**
    * Reconfigure vm network execute param.
    *
    */
   public static class ExecuteParam implements ActionInParam {

      private final String vmMoId;
      private final CPVirtualMachine replicaVm;

      /**
       * Constructor to set the replica vm and the vm to reconfigure.
       *
       * @param replicaVm
       *        The replica vm
       * @param moid
       *        The vm id to reconfigure
       */
      public ExecuteParam(CPVirtualMachine replicaVm, String moid) {
         Assert.notNull(replicaVm, "Replica VM is null");
         Assert.notNull(moid, "NULL vm moid passed.");
         this.replicaVm = replicaVm;
         this.vmMoId = moid;
      }

      /**
       * Get vm moid
       *
       * @return str
       */
      public String getVmMoId() {
         return this.vmMoId;
      }
      
      public CPVirtualMachine getReplicaVm() {
         return replicaVm;
      }
   }

   /**
    * Callback to be invoked for reconfiguring vm with network.
    */
   public class ReconfigNetworkCallback extends VcCompletionCallback {

      /**
       * Constructor to set source action.
       *
       * @param action
       *        action
       */
      private ReconfigNetworkCallback(VcAction action) {
         super(action);
      }

      /**
       * Success records the reserved networks as the vm's networks in the cache. Error releases
       * the reservations made for this reconfig. A null status or any other status changes
       * nothing.
       */
      private void handleResult(VcTaskStatus resultCode, Object result)
            throws CPVcSubsystemException, CPVcException {
         if (resultCode == null) {
            return;
         }
         switch (resultCode) {
         case Success:
            // Collects the moids of the networks reserved while the spec was built, in reservation
            // order.
            ArrayList<String> networkList = new ArrayList<>();
            for (CPNetwork network : instruction.reservedNetworks) {
               networkList.add(network.getMoid());
            }

            getAction().mVcSubsystem
                  .updateVmNetworksInCache(vmMoId, networkList
                        .toArray(new String[networkList.size()]));
            break;
         case Error:
            // On error roll-back reservation for networks.
            getAction()
                  .rollbackReservedNetworks(instruction);
            break;
         default:
            break;
         }
      }

      @Override
      public void invoke(final VcTaskStatus resultCode, final Object result) {
         // Errors from cache updates or rollback are only logged. The finally block always reports
         // completion to the base callback, so the workflow is never left waiting on this action.
         try {
            handleResult(resultCode, result);
         } catch (Exception e) {
            log.warn(
                  "Exception encountered during callback handling", e);
         } finally {
            super.invoke(resultCode, result);
         }
      }
   }

   /**
    * Constructor passing the source task and networks to attach.
    *
    * @param parentTask
    *        task
    * @param vcSubsystem
    *        vc subsystem
    * @param networkMoIds
    *        list of network ids
    * @param rpMoid
    *        resource pool moid
    */
   public ReconfigNetworkAction(Task parentTask, IVcSubsystem vcSubsystem,
         String[] networkMoIds, String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      this.vcCallback = new ReconfigNetworkCallback(this);
      this.networkMoIds = networkMoIds;
      this.mSharesNum = 5;
   }

   @Override
   public void execute(ActionInParam actionParams)
         throws CPException {
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: "
                  + actionParams.getClass().getName());
      ExecuteParam inParam = (ExecuteParam) actionParams;
      Assert.notNull(inParam.getVmMoId(), "NULL VM passed");
      // Kept in a field because the callback needs the moid to update the cache after the task
      // completes.
      this.vmMoId = inParam.getVmMoId();

      CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(vmMoId);
      Assert.notNull(vm, "VM not found: " + vmMoId);
      
      // Wait for vm populate to finish.
      // The logic tries to retrieve relevant properties from the specified VM.
      // This can fail if VM is not populated within the timeout period.
      long waitStartTime = System.currentTimeMillis();
      // Not being populated is not fatal. The properties read below may then be incomplete, but
      // the reconfig still proceeds.
      if (!vm.waitForPopulated()) {
         // We log the error here. We don't treat this to be a fatal error.
         log.warn("VirtualMachine was not fully populated: " + vm.getMoid());
      }
      if (log.isDebugEnabled()) {
         log.debug("WaitForPopulated() took "
               + (System.currentTimeMillis() - waitStartTime) + " milliseconds");
      }
      
      // The forked clone's MAC address is passed to handleNetwork so the new network configuration
      // can use it.
      String macAddr = vm.getForkedCloneMacAddress();

      CPVirtualMachine replicaVm = inParam.getReplicaVm();
      Assert.notNull(replicaVm, "Replica VM is not passed.");
      
      // Must run before the replica backing is read and before the spec is built. It sets the
      // instruction that both the spec and the callback use.
      instruction = handleNetwork(replicaVm, networkMoIds, macAddr, vm);
      // Requires the replica to have a DVS-backed ethernet card of this backing type. Otherwise
      // the cast or getBacking call below throws.
      VirtualEthernetCard replicaNetworkDevice = replicaVm.getFirstEthernetCardWithDVSBacking();

      VirtualEthernetCardDistributedVirtualPortBackingInfo dvsBackingInfoFromReplica 
         = (VirtualEthernetCardDistributedVirtualPortBackingInfo) replicaNetworkDevice.getBacking();
      
      VirtualMachineConfigSpec reconfigSpec =
            new VirtualMachineConfigSpec();
      // A device change is added only when handleNetwork produced a device. If it did not, the
      // reconfig is sent with an empty spec and still completes through the callback.
      if (instruction != null && instruction.vdc != null
            && instruction.vdc.getDevice() != null) {
         reconfigSpec.getDeviceChange().add(instruction.vdc);
      }
      
      mVcSubsystem.reconfigVm(vm.getMoid(), reconfigSpec,
            vcCallback);
      // Sets the replica card's backing back to the object read before the reconfig call was
      // issued.
      replicaNetworkDevice.setBacking(dvsBackingInfoFromReplica);
   }
}
