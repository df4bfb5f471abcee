/*
 * Asks a VM's guest OS to shut down through VMware Tools, as one step of a workflow task. execute
 * reads the VM id from its ExecuteParam and does nothing more if the VM is already powered off.
 * Otherwise it polls the tools running status every two seconds, up to 60 times, and issues a
 * guest shutdown once tools report running. Every path ends by invoking vcCallback with Success,
 * including the CPException branch. isDelete only decides how a missing VM is logged.
 */
package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcObjectNotFoundException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import org.apache.commons.lang3.StringUtils;

public class ShutdownVmAction extends VcAction {

   /**
    * Input carrying the VM's managed object id; the constructor rejects null or empty ids.
    */
   public static class ExecuteParam implements ActionInParam {
      private final String moid;

      public ExecuteParam(String vmMoId) {
         Assert.that(StringUtils.isNotEmpty(vmMoId), "vmMoId should not be null!");
         moid = vmMoId;
      }

      public String getVmMoId() {
         return moid;
      }
   }

   private static final Logger logger = Logger.getLogger(ShutdownVmAction.class);
   private String vmMoid;
   private boolean isDelete;

   /**
    * Delegates with isDelete false, so a missing VM is logged as a warning rather than as an
    * expected outcome.
    */
   public ShutdownVmAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid) {
      this(parentTask, vcSubsystem, rpMoid, false);
   }

   public ShutdownVmAction(Task parentTask, IVcSubsystem vcSubsystem, String rpMoid, boolean isDelete) {
      super(parentTask, vcSubsystem, rpMoid);
      // Read only in execute's catch block, where it picks the log level and message for
      // CPVcObjectNotFoundException; both branches still report Success.
      this.isDelete = isDelete;
      mSharesNum = 20;
      if (logger.isDebugEnabled()) {
         logger.debug("Creating a new ShutdownVmAction for Task " + parentTask);
      }
   }

   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      Assert.notNull(actionParams, "Null parameter passed.");
      Assert.that(actionParams instanceof ExecuteParam, "actionParams is of the wrong type: "
            + actionParams.getClass().getName());
      ExecuteParam param = (ExecuteParam) actionParams;
      Assert.that(StringUtils.isNotEmpty(param.getVmMoId()), "Set VM Id before calling this method.");
      // Kept in a field so the catch block can name the VM in its log messages.
      vmMoid = param.getVmMoId();
      try {

         // A powered-off VM skips the polling loop and goes straight to the Success callback.
         if (!mVcSubsystem.isVmPoweredOff(vmMoid)) {
            if (logger.isDebugEnabled()) {
               logger.debug("About to shut down VM:" + vmMoid);
            }

            // guest shutdown VM
            String toolsRunningStatus = null;
            // count lives outside the loop so it can be checked afterwards: a break leaves it
            // below 60, and it reaches 60 only when tools never reported running. With 60 tries
            // and 2000 ms sleeps, the wait is at most about 120 seconds.
            int count = 0;
            int maxRetry = 60;
            for (; count < maxRetry; count++) {
               toolsRunningStatus = (String) mVcSubsystem.getSingleProperty(vmMoid,
                     MoType.VIRTUAL_MACHINE, "guest.toolsRunningStatus", String.class);
               // The guest shutdown is only requested once the reported status equals
               // "guestToolsRunning"; any other value, including null, leads to another sleep.
               if (StringUtils.equals("guestToolsRunning", toolsRunningStatus)) {
                  mVcSubsystem.shutdownGuest(vmMoid);
                  break;
               } else {
                  try {
                     Thread.sleep(2000);
                  } catch (InterruptedException ie) {
                     logger.warn("Thread interrupted while sleep.", ie);
                     // Restores the interrupt flag without leaving the loop. Thread.sleep then
                     // throws at once on each later try, so the remaining retries run without
                     // pausing.
                     Thread.currentThread().interrupt();
                  }
               }
            }

            // Running out of retries is only logged; no shutdown was requested, and execution
            // still falls through to the Success callback.
            if (count >= maxRetry) {
               logger.warn("ShutdownVMAction failed for " + vmMoid
                     + " as Vmware tools is not running after mutliple retries.");
            }
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Will not shut down VM:" + vmMoid
                     + " as it is already on powered off state.");
            }
         }
         vcCallback.invoke(VcTaskStatus.Success, null);
      } catch (CPException e) {
         // A missing VM in a delete workflow is logged at info level. Every other CPException is
         // logged as a warning below, and both report Success.
         if (e instanceof CPVcObjectNotFoundException && isDelete) {
            String msg = String.format("Getting ObjectNotFound exception while ShutdownVmAction, for vm: "
                  + vmMoid + " but since this is delete workflow treat it as success.");
            logger.info(msg);
            vcCallback.invoke(VcTaskStatus.Success, null);
         } else {
            String msg = String.format("Error: fail to execute ShutdownVmAction, for vm: " + vmMoid);
            logger.warn(msg, e);
            vcCallback.invoke(VcTaskStatus.Success, null);
         }
      }
   }
}
