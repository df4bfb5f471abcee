/*
 * Waits for a clone to power off by itself and forces a power-off if it is still running after the
 * configured number of minutes. execute looks up the VM and its vGPU profile, then polls power
 * state every 2 seconds. It then either reports success directly or issues an asynchronous
 * power-off, and both outcomes go through WaitThenPowerOffCloneCallback. The callback turns
 * certain power-off faults into success when a second polling round finds the VM off. On success
 * it commits the VM's vGPU slots on its host unless the action runs as a fast refresh. In delete
 * workflows a missing VM is treated as success.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class WaitThenPowerOffCloneAction extends VcAction {

   private static final Logger logger = Logger.getLogger(WaitThenPowerOffCloneAction.class);

   /**
    * Default minutes to wait before forcing power-off. execute polls 30 times per minute, so 2
    * minutes gives 60 two-second polls.
    */
   public static final int DEFAULT_WAIT_TIME_IN_MIN = 2;
   public static final int EXTRA_REBOOT_WAIT_TIME_IN_MIN = 5;

   private String vmMoid;
   /**
    * vm and vgpuProfileID are set by execute and read later by the callback, so the callback
    * relies on execute having run first.
    */
   private CPVirtualMachine vm;
   private String vgpuProfileID;
   private int waitTimeoutInMin;
   /**
    * When true, an object-not-found error raised inside execute's try block is reported as success
    * instead of Error.
    */
   private boolean isDelete;
   /**
    * When true, the callback skips the vGPU slot commit.
    */
   private boolean isFastRefresh;

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(String vmMoId) {
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return this.vmMoId;
      }
   }

   public class WaitThenPowerOffCloneCallback extends VcCompletionCallback {

      public WaitThenPowerOffCloneCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         try {

            // The power-off may fail with one of the faults below; re-check the power state
            // before reporting the failure.
            if (result instanceof CPVcSubsystemException) {
               CPVcSubsystemException e = (CPVcSubsystemException) result;
               // Only these fault kinds trigger re-polling; any other exception, or a
               // non-exception result, passes through unchanged.
               if (e.isInvalidState() || e.isTaskInProgressFault() || e.isSystemErrorFault() || e.isVmConfigFault() || e.isInvalidArgumentFault()) {
                  logger.info("PowerOff failed for vm: " + vmMoid + " with error " + e.getVcFault().getClass().getName()
                              + ": " + e.getMessage() + " Will re-query vm power state.");
                  int retry;
                  // Checks power state before each sleep, allowing up to 30 sleeps of 2 s (about
                  // 60 s). retry ends as the number of sleeps done, so a VM that is already off
                  // yields 0 and success.
                  for (retry = 0; !mVcSubsystem.isVmPoweredOff(vmMoid) && retry < 30; ++retry) {
                     // Do an extra sleep for 2 sec (about 1 minute).
                     try {
                        Thread.currentThread().sleep(2 * 1000); // Sleep 2 sec.
                     } catch (InterruptedException ie) {
                        logger.warn("Thread interrupted.");
                        Thread.currentThread().interrupt();
                     }
                  }
                  // Giving up leaves the original failure status and fault in place for the base
                  // callback.
                  if (retry >= 30) {
                     logger.error(vmMoid + " still not in power-off state after " + (retry * 2) + " seconds. Giving Up.");
                  } else {
                     logger.info("VM: " + vmMoid + " Finally PowerOff after " + (retry * 2) + " seconds");
                     // Rewrites the failed power-off as success, so the vGPU commit below and the
                     // base callback treat it as a normal power-off.
                     status = VcTaskStatus.Success;
                     result = null;
                  }
               }
            }
            // Runs after the fault handling, so a fault converted to Success still commits the
            // vGPU slots.
            if (!isFastRefresh) {
               // Update the vGpu slot as per poweroff status
               handleVgpuPoweroffCallback(status);
            }
         } catch (Exception e) {
            // Exceptions, including a CPException from the re-polling, are only logged; the status
            // forwarded is whatever was set before the throw.
            logger.warn("Exception encountered during callback handling", e);
         } finally {
            // Always forwards to the base callback, even if polling or the vGPU commit failed.
            super.invoke(status, result);
         }
      }

      private void handleVgpuPoweroffCallback(VcTaskStatus status) {
         // Commits only for a successful power-off of a VM with a non-blank vGPU profile ID, using
         // the host of the VM object fetched by execute.
         if (status == VcTaskStatus.Success &&
             StringUtils.isNotBlank(vgpuProfileID)) {
            // Mark/move/commit the vGpu slot in agent for successful power off
            mVcSubsystem.commitVGpuSlotsForPowerOff(vm.getHost(), vmMoid, vgpuProfileID);
         }
      }
   }

   public WaitThenPowerOffCloneAction(Task parentTask,
                                      IVcSubsystem vcSubsystem,
                                      String rpMoid) {
      // Convenience constructors chain down to the full one, defaulting isDelete to false, the
      // wait to DEFAULT_WAIT_TIME_IN_MIN and isFastRefresh to false.
      this(parentTask, vcSubsystem, rpMoid, false, DEFAULT_WAIT_TIME_IN_MIN);
   }

   public WaitThenPowerOffCloneAction(Task parentTask,
                                      IVcSubsystem vcSubsystem,
                                      String rpMoid, boolean isDelete) {
      this(parentTask, vcSubsystem, rpMoid, isDelete, DEFAULT_WAIT_TIME_IN_MIN);
   }

   public WaitThenPowerOffCloneAction(Task parentTask,
                                      IVcSubsystem vcSubsystem,
                                      String rpMoid,
                                      boolean isDelete,
                                      int waitTimeoutInMin) {
      this(parentTask, vcSubsystem, rpMoid, isDelete, waitTimeoutInMin, false);
   }

   public WaitThenPowerOffCloneAction(Task parentTask,
                                      IVcSubsystem vcSubsystem,
                                      String rpMoid,
                                      boolean isDelete,
                                      int waitTimeoutInMin,
                                      boolean isFastRefresh) {
      super(parentTask, vcSubsystem, rpMoid);
      this.isDelete = isDelete;
      this.waitTimeoutInMin = waitTimeoutInMin;
      // Callback is created once per action here, and every outcome of execute is reported through
      // it.
      this.vcCallback = new WaitThenPowerOffCloneCallback(this);
      this.mSharesNum = 50;
      this.isFastRefresh = isFastRefresh;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new WaitThenPowerOffClone for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {

      if (logger.isDebugEnabled()) {
         logger.debug("Executing action " + this);
      }
      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;

      vmMoid = param.getVmMoId();
      Assert.notNull(vmMoid, "Null vm moid passed.");
      // Runs before the try block, so an exception from this lookup or the asserts leaves execute
      // directly. It never reaches the callback or the delete-workflow handling.
      vm = mVcSubsystem.getVirtualMachineByMoid(vmMoid);
      Assert.notNull(vm, "VM not found: " + vmMoid);
      vgpuProfileID = vm.getVgpuProfileId();
      // Number of 2-second polls. For example, waitTimeoutInMin 2 gives 60 polls, about 120 s,
      // before a forced power-off; 0 forces it on the first still-running check.
      final int retryMax = 30 * this.waitTimeoutInMin;
      try {
         int i = 0;
         boolean doPowerOff = false;

         while (!mVcSubsystem.isVmPoweredOff(vmMoid)) {
            // The post-increment allows exactly retryMax sleeps; the check after the last sleep
            // takes the else branch.
            if (i++ < retryMax) {
               try {
                  TimeUnit.MILLISECONDS.sleep(2000); // poll power state after every 2 sec.
               } catch (InterruptedException e) {
                  logger.warn("Thread interrupted while waiting for clone to powered off");
                  Thread.currentThread().interrupt();
               }
            } else {
               logger.warn("After waiting for " + (retryMax * 2) + " seconds clone: " +
                           vmMoid + " is still not powered off. Perform hard power off!");
               doPowerOff = true;
               break;
            }
         } // end-while
         if (doPowerOff) {
            if (logger.isDebugEnabled()) {
               logger.debug("About to power off VM:" + vmMoid);
            }
            // Asynchronous: the callback receives the power-off result and may re-poll when it
            // gets one of the listed faults.
            this.mVcSubsystem.powerOff(vmMoid, vcCallback);
         } else {
            // Clone powered off on its own, so success goes through the callback synchronously,
            // which still commits vGPU slots.
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
      } catch (CPException e) {
         // Object-not-found from the polling or power-off call counts as success only in delete
         // workflows; every other CPException is reported as Error.
         if (e instanceof CPVcObjectNotFoundException && isDelete) {
            String msg = String.format("Getting ObjectNotFound exception while ShutdownVmAction, for vm: " +
                                       vmMoid +
                                       " but since this is " + "delete workflow treat it as success.");
            logger.info(msg);
            vcCallback.invoke(VcTaskStatus.Success, null);
         } else {
            logger.error("Hit an error in waiting for clone to shut down", e);
            vcCallback.invoke(VcTaskStatus.Error, e);
         }
      }
   }
}
