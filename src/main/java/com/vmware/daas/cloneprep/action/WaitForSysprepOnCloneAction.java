/*
 * Waits for a cloned VM to finish sysprep guest customization, judged by the VM powering off and a
 * guest-info extra-config state reading "snapshotting". execute either finds the clone already off
 * and checks the state at once, or hands the remaining time budget to an asynchronous power-off
 * wait on the vCenter subsystem. Both paths report through WaitForSysprepOnCloneCallback, which
 * re-reads the state on a successful power-off and sets isCustomizationCompleted. handleVcResult
 * then reads that flag to decide whether to request a fixed-delay retry.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcConstants;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.TimeUnit;

public class WaitForSysprepOnCloneAction extends LargeSharesVcAction {

   private static final Logger logger = Logger.getLogger(WaitForSysprepOnCloneAction.class);

   private String vmMoId;
   /**
    * Total customization budget in seconds, read once from configuration at construction;
    * getRemainingTime subtracts elapsed time from it.
    */
   private final int custTimeoutInSec;
   /**
    * Written only by the callback. It is false after invoke only when the clone powered off but
    * its state was neither "snapshotting" nor "error", and that is the one case handleVcResult
    * retries.
    */
   private boolean isCustomizationCompleted;

   public static class ExecuteParam implements ActionInParam {
      private String vmMoId;

      public ExecuteParam(String vmMoId) {
         this.vmMoId = vmMoId;
      }

      public String getVmMoId() {
         return this.vmMoId;
      }
   }

   public class WaitForSysprepOnCloneCallback extends VcCompletionCallback {

      public WaitForSysprepOnCloneCallback(VcAction action) {
         super(action);
      }

      @Override
      public void invoke(VcTaskStatus status, Object result) {
         // Set before any check, so timeouts, errors and exceptions thrown by isDesiredState all
         // leave it true and are not retried; only the not-yet-snapshotting branch below clears
         // it.
         isCustomizationCompleted = true;
         try {
            if (status == VcTaskStatus.Success) {
               logger.debug("Clone {} shut down successfully.", vmMoId);
               // A clean power-off alone is not enough: the guest must also have written the
               // "snapshotting" state. An "error" state throws here and is turned into an Error
               // result by the catch below.
               if (isDesiredState()) {
                  logger.debug("Clone {} completed sysprep customization successfully.", vmMoId);
               } else {
                  isCustomizationCompleted = false;
                  status = VcTaskStatus.Error;
                  result = new CPException("Clone " + vmMoId + " sysprep customization appears to have failed.");
               }
            } else if (status == VcTaskStatus.TimedOut) {
               // TimedOut keeps its status but gets a descriptive exception as result, with the
               // configured budget in seconds in the message.
               result = new CPException("After waiting for " + custTimeoutInSec + " seconds clone " +
                                        vmMoId + " is still not powered off. Giving up!");
            } // else if (status == VcTaskStatus.Error) keep the result unchanged
         } catch (Exception ex) {
            status = VcTaskStatus.Error;
            result = ex;
            logger.debug("Hit an error in waiting for clone {} sysprep customization.", vmMoId, result);
            logger.error("Hit an error in waiting for clone {} sysprep customization.", vmMoId);
         } finally {
            // Runs on every path, so the base callback always receives the possibly rewritten
            // status and result.
            super.invoke(status, result);
         }
      }

   }

   public WaitForSysprepOnCloneAction(Task parentTask,
                                      IVcSubsystem vcSubsystem,
                                      String rpMoid) {
      super(parentTask, vcSubsystem, rpMoid);
      TimeSpan tsCust = (TimeSpan) ConfigManager.getProperty(NamedConfigKey.CLONE_CUSTOMIZATION_TIMEOUT);
      this.custTimeoutInSec = tsCust.getSeconds();
      // Shares value for this action, set higher than the 50 used by WaitThenPowerOffCloneAction.
      mSharesNum = 360;
      logger.debug("Creating a new WaitForSysprepOnCloneAction for task {}", parentTask);
   }

   private String getCloneCustomizationState(String vmMoId) throws CPVcSubsystemException, CPVcException {
      // Builds a property path of the form config.extraConfig["<key>"].value, so a single property
      // fetch returns just that extra-config value as a String.
      final String custStatePropName = "config.extraConfig[\"" + VcConstants.ExtraConfigKey.GUESTINFO_CLONE_CUSTOMIZE_STATE + "\"].value";
      String custState = mVcSubsystem.getSingleProperty(vmMoId, MoType.VIRTUAL_MACHINE, custStatePropName, String.class);
      return custState;
   }

   /**
    * Returns true only for "snapshotting" and throws CPException for "error". Any other value,
    * including null when the key has not been written, returns false.
    */
   private boolean isDesiredState() throws CPException {
      String custState = getCloneCustomizationState(vmMoId);
      if (VcConstants.GUEST_CUSTOMIZATION_STATE.snapshotting.name().equals(custState)) {
         return true;
      } else {
         logger.debug("Clone {} sysprep customization state: {}", vmMoId, custState);
         if (VcConstants.GUEST_CUSTOMIZATION_STATE.error.name().equals(custState)) {
            String errMssg = "Clone " + vmMoId + " sysprep customization appears to have failed. State: " + custState;
            logger.error(errMssg);
            throw new CPException(errMssg);
         }
         return false;
      }
   }

   /**
    * Whole seconds left of the budget, floored at 0. For example, a 1800 s timeout with 600 s
    * elapsed gives 1800 - 600 = 1200; toSeconds truncates partial seconds.
    */
   private long getRemainingTime() {
      long remainingTime =
         this.custTimeoutInSec - TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.startTime);
      return (remainingTime > 0) ? remainingTime : 0;
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {

      Assert.notNull(actionParams, "Null input parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam,
                  "ActionInParam is of the wrong type: " + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;

      vmMoId = param.getVmMoId();
      Assert.notNull(vmMoId, "Clone MOID is null");
      vcCallback = new WaitForSysprepOnCloneCallback(this);
      logger.debug("Executing action {} on clone {}", this, vmMoId);

      // Start time is recorded only on the first execution, so a retried action keeps counting
      // against the same budget instead of restarting it.
      if (this.startTime == 0) {
         markExecutionStartTime();
      }

      try {
         // curTry counts 5-second pauses while the clone is off but not yet snapshotting. After
         // six pauses (about 30 s), the next failed check throws.
         int curTry = 0, maxTries = 6;
         long remainingTime = 0;
         while ((remainingTime = getRemainingTime()) > 0) {

            if (!mVcSubsystem.isVmPoweredOff(vmMoId)) {

               // Asynchronous hand-off: the subsystem is given the callback and the remaining
               // seconds, and execute returns without reporting a result itself.
               mVcSubsystem.waitForPowerOff(vmMoId, vcCallback, remainingTime);
               curTry = 0;
               return;
            } else {

               if (isDesiredState()) {
                  // Clone is already off and in the desired state, so success is reported
                  // synchronously through the same callback.
                  vcCallback.invoke(VcTaskStatus.Success, null);
                  return;
               } else {

                  if (curTry == maxTries) {
                     String errMssg = "Clone " + vmMoId +
                                      " is powered off, sysprep customization appears to have failed.";
                     logger.error(errMssg);
                     throw new CPException(errMssg);
                  }
                  if (logger.isDebugEnabled()) {
                     logger.debug("Clone {} is powered off. Waiting 5 seconds for it to resume customization.",
                                  vmMoId);
                  }
                  try {
                     // After the pause the loop re-checks power state first, so a clone that is
                     // running again goes to the asynchronous power-off wait.
                     TimeUnit.SECONDS.sleep(5);
                  } catch (InterruptedException e) {
                     logger.warn("Thread interrupted while waiting for clone {} to complete sysprep customization.",
                                 vmMoId);
                  }
                  ++curTry;
               }
            }

         } // end-while

         // Reached only when the budget runs out while the clone stays powered off without
         // reaching the desired state.
         logger.warn("Timed out while waiting for clone {} sysprep customization.", vmMoId);
         // customization didn't complete within the time window.
         vcCallback.invoke(VcTaskStatus.TimedOut, null);
      } catch (CPException e) {
         logger.debug("Hit an error in waiting for clone {} sysprep customization.", vmMoId, e);
         logger.error("Hit an error in waiting for clone {} sysprep customization.", vmMoId);
         // Covers both the "error" state and the retry limit. The callback leaves
         // isCustomizationCompleted true for this Error, so no retry follows.
         vcCallback.invoke(VcTaskStatus.Error, e);
      }

   }

   @Override
   protected void handleVcResult(VcTaskStatus status, Object result, RetryOperation retryOperation) {
      // Example: the clone shut down but its state is something other than snapshotting or error.
      // The callback turns Success into Error and clears the flag, so this sets a fixed-delay
      // retry, and the retried execute reuses the original start time.
      if (status == VcTaskStatus.Error && !isCustomizationCompleted) {
         retryOperation.retry = true;
         retryOperation.fixedDelay = true;
      }
   }

}
