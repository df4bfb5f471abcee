/*
 * Destroys a VM or folder in vCenter by moid and keeps the subsystem cache in step. For a VM,
 * execute first copies the network ids of the cached VM, unless told to skip them. After the
 * destroy succeeds, or fails with a managed-object-not-found error, the callback removes the VM
 * from the cache and releases one port reservation per network. handleVcResult asks for a retry on
 * every error and records the outcome that getVcResult returns.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

/**
 * An action to destroy a managed object.
 *
 */
public class DestroyEntityAction extends VcAction {

   private static final Logger logger = Logger.getLogger(DestroyEntityAction.class);

   private String moId;
   private MoType type;
   /**
    * Null unless execute found the VM in cache with skipping off; null means no ports are
    * released.
    */
   private String[] networks;
   /**
    * False until handleVcResult runs.
    */
   private boolean isVcResultSuccess;

   // This flag indicates whether the VM's networks should be unreserved when DestroyEntityAction deletes a VM
   private boolean skipUnreserveNetworks = false;

   public static class ExecuteParam implements ActionInParam{
      private String moId;
      private MoType type;

      public ExecuteParam(String moId, MoType type){
         Assert.notNull(moId, "moId should not be null!");
         this.moId = moId;
         // type may be null here; execute rejects it.
         this.type = type;
      }

      public String getMoId(){
         return moId;
      }

      public MoType getType(){
         return type;
      }
   }

   public DestroyEntityAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid)
   {
      super(parentTask, vcSubsystem, rpMoid);
      // Every destroy reports through this callback, which cleans the cache before the inherited
      // handling.
      this.vcCallback = new DetroyEntityCallback(this);
      this.mSharesNum = 10;

      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new DestroyEntityAction for Task " + parentTask);
      }
   }

   /**
    * Passing true leaves networks null, so a destroyed VM's ports stay reserved.
    */
   public DestroyEntityAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid, boolean skipUnreserveNetworks)
   {
      this(parentTask, vcSubsystem, rpMoid);
      this.skipUnreserveNetworks = skipUnreserveNetworks;
   }


   /**
    * An internal callback of DestroyEntityAction to treat MO not found as
    * a success result.
    * If the MO is not found on destroy, the VM is already deleted externally.
    */
   public class DetroyEntityCallback extends VcCompletionCallback {

      private DetroyEntityCallback(VcAction action)
      {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus vcTaskStatus, Object vcTaskResult) {
         // Set only when the not-found path has already called the inherited callback with
         // Success, so it is not called twice.
         boolean skip = false;

         try {
            if (vcTaskStatus == VcTaskStatus.Error) {

               if (!(vcTaskResult instanceof CPVcSubsystemException)) {
                  // Returning inside try still runs finally, so other errors reach the inherited
                  // callback unchanged and the cache is kept.
                  return;
               }

               CPVcSubsystemException vmEx = (CPVcSubsystemException)vcTaskResult;
               if (!vmEx.isMoNotFound()) {
                  return;
               }

               // Treat mo not found as success.
               // Cleanup vm and networks when mo does not exist.
               logger.warn("Managed Object: " + moId + " not found.  Consider deleted");

               // remove VM
               removeFromCache();

               // Skip old call back
               skip = true;
               // The inherited callback sees Success with a null result instead of the error.
               super.invoke(VcTaskStatus.Success, null);
            } else if (vcTaskStatus == VcTaskStatus.Success) {
               removeFromCache();
            }
         } catch(Exception ex) {
            logger.warn("Exception encountered during callback handling", ex);
         } finally {
            if (!skip) {
               super.invoke(vcTaskStatus, vcTaskResult);
            }
         }
      }

      private void removeFromCache() {
         // Only VMs leave the cache; folders and other types change nothing.
         if (type == MoType.VIRTUAL_MACHINE) {
            mVcSubsystem.removeVMFromCache(moId);

            if (networks != null) {
               unreserveNetworks(networks);
            }
         } else if (type == MoType.FOLDER) {
            // Folders are not removed from cache
         }
      }

      private void unreserveNetworks(String[] networkIds) {
         if (networkIds == null || networkIds.length == 0) {
            return;
         }

         for (String networkId : networkIds) {
            // Each network is handled on its own; a failed lookup or unreserve is logged and the
            // loop goes on.
            try {
               CPNetwork network = mVcSubsystem.getNetworkByMoid(networkId);
               mVcSubsystem.unreservePortOnCache(network);
            } catch (CPVcSubsystemException | CPVcException e) {
               logger.error("Unable to unreserve port for VM: " + moId + " from network " + networkId, e);
            }
         }
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "ActionInParam is null");
      Assert.that(actionParams instanceof ExecuteParam,
            "ActionInParam is of the wrong type: " + actionParams.getClass().getName());

      ExecuteParam param = (ExecuteParam)actionParams;
      moId = param.getMoId();
      Assert.notNull(moId, "MoId to be destroyed is null");

      type = param.getType();
      Assert.notNull(type, "MOR type to be destroyed is null");

      // Note that we must not fail if things are not in cache.
      // If it's in cache, remember the network ids so that we can unreserve the corresponding ports
      if (type == MoType.VIRTUAL_MACHINE && !skipUnreserveNetworks) {
         CPVirtualMachine vm = mVcSubsystem.getVirtualMachineByMoid(moId);
         // A VM missing from cache is not an error; no networks are captured and the destroy goes
         // ahead.
         if (vm != null) {
            networks = vm.getNetworks();
         }
      }

      if (logger.isDebugEnabled()) {
         logger.debug("About to destroy managed object: " + moId);
      }
      // Asynchronous; cache cleanup happens later in the callback.
      mVcSubsystem.destroyEntity(moId, vcCallback);
   }

   @Override
   protected void handleVcResult(VcTaskStatus vcTaskStatus, Object vcTaskResult,
            RetryOperation retryOperation) {
      Assert.notNull(retryOperation, "RetryOperation param is null");

      if (vcTaskStatus == VcTaskStatus.Error) {
         logger.info("Destroy Entity: " +  moId + " failed.  Retrying.");
         // Every error asks for a retry, whatever its cause.
         retryOperation.retry = true;
         this.isVcResultSuccess = false;
      } else {
         this.isVcResultSuccess = true;
         retryOperation.retry = false;
      }
   }

  /**
   * True only after a non-error result reached handleVcResult.
   */
  public boolean getVcResult(){
     return this.isVcResultSuccess;
  }
}
