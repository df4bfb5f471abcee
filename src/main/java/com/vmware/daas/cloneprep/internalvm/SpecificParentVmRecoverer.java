/*
 * Runnable that sends one parent VM through a forced recovery task, throttled so the same VM is
 * acted on at most once per two-minute window across all instances. run names the thread after the
 * VM moid and catches every Throwable. powerOnParentVm checks the VM against a static map and
 * records it there under a static lock. Outside the lock it queries power state and submits the
 * task only if the VM is off. submitRequest then waits up to five minutes for the task and returns
 * its result.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.ForceRecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.RecoverParentTemplateTask;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SpecificParentVmRecoverer implements Runnable {
   private static final Logger logger = Logger.getLogger(SpecificParentVmRecoverer.class);
   private static final TimeSpan ESTIMATED_POWER_ON_TIME_PER_VM = TimeSpan.fromMinutes(5);
   /**
    * Window in milliseconds, two minutes, during which a repeat attempt on the same moid is
    * skipped.
    */
   private static final long RUN_POWER_ON_TIME_WINDOW_MS = 120000L;
   private static final Object lock = new Object();
   /**
    * Static, so throttling spans every instance; the map is read and written only inside
    * synchronized(lock).
    */
   private static HashMap<String, Long> parentVmLastCheckedTime = new HashMap<String, Long>();

   private CPVirtualMachine parentVm;
   private final IVcSubsystem vcSubsystem;
   private RecoverParentTemplateTask.RemediationAction operation;
   private String parentVmMoid;

   public SpecificParentVmRecoverer(CPVirtualMachine parentVm, IVcSubsystem vcSubsystem,
      RecoverParentTemplateTask.RemediationAction operation) {
      Assert.notNull(vcSubsystem, "VC subsystem is null.");
      Assert.notNull(parentVm, "parentVm is null.");

      this.parentVm = parentVm;
      this.vcSubsystem = vcSubsystem;
      this.operation = operation;
      this.parentVmMoid = parentVm.getMoid();
      Assert.notNull(parentVmMoid, "parentVm moid is null.");
   }

   @Override
   public final void run() {
      Thread currentThread = Thread.currentThread();

      try {
         currentThread.setName(String.format("SpecificParentVmRecoverer-%s", parentVmMoid));
         logger.info(
            "Background job to power on parent vm " + parentVmMoid + " commencing");

         powerOnParentVm();
      } catch (Throwable t) {
         logger.error("Background job " + getClass().getSimpleName() + " encountered error", t);
      } finally {
         logger.info("Background job " + getClass().getSimpleName() + " finished");
      }
   }

   private void powerOnParentVm() throws Exception {
      synchronized (lock) {
         long currTime = System.currentTimeMillis();
         cleanExpiredParentVmMoid(currTime);

         // Example: entry recorded at 0 ms. A call at 90,000 ms gives 90,000 < 120,000, so it is
         // skipped. A call at 130,000 ms finds the entry already removed by cleanup (130,000 >
         // 120,000) and proceeds. At exactly 120,000 ms the entry survives cleanup but fails the <
         // test, so the call proceeds and overwrites it.
         if (parentVmLastCheckedTime.containsKey(parentVmMoid)) {
            long lastPowerOnTime = parentVmLastCheckedTime.get(parentVmMoid);
            if (currTime - lastPowerOnTime < RUN_POWER_ON_TIME_WINDOW_MS) {
               if (logger.isDebugEnabled()) {
                  logger.debug("Attempt to power on parent vm: " + parentVmMoid + " within " + RUN_POWER_ON_TIME_WINDOW_MS + " milliseconds. Skip this power on action.");
               }

               return;
            }
         }

         // The time is recorded before the power state is checked, so even a VM found powered on
         // starts a new window.
         parentVmLastCheckedTime.put(parentVmMoid, currTime);
      }

      //Check VM power state
      if (vcSubsystem.isVmPoweredOff(parentVmMoid)) {
         submitPoweOnParentVmRequest();
      }
   }

   private void cleanExpiredParentVmMoid(long currTime) {
      if (parentVmLastCheckedTime == null || parentVmLastCheckedTime.isEmpty()) {
         return;
      }

      Iterator<Map.Entry<String, Long>> it = parentVmLastCheckedTime.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<String, Long> entry = it.next();
         if (currTime - entry.getValue() > RUN_POWER_ON_TIME_WINDOW_MS) {
            it.remove();
         }
      }
   }

   private void submitPoweOnParentVmRequest() throws CPException {
      Request request = RequestManager.getInstance().createNewInternalRequest("RecoverParentTemplateTask-POWERON");
      // Always uses the forced task type with whatever operation was passed to the constructor.
      RecoverParentTemplateTask task = new ForceRecoverParentTemplateTask(request, vcSubsystem, parentVm, operation);
      submitRequest(request, task, request.getRequestName() + " for " + parentVm.getMoid());
   }

   /**
    * Starts the request with a progress listener and blocks for up to
    * ESTIMATED_POWER_ON_TIME_PER_VM. On timeout the task's current result is still returned; only
    * the log line differs.
    */
   private TaskStateDo.CompletionResult submitRequest(Request request, Task task, String requestDesc) throws CPException {
      MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
      RequestManager.getInstance().runRequest(request, task, progressListener);
      TimeSpan requestTimeout = ESTIMATED_POWER_ON_TIME_PER_VM;

      try {
         boolean finished = progressListener.waitForCompletion(requestTimeout);
         TaskStateDo.CompletionResult taskResult = task.getResult();
         if (finished) {
            logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
         } else {
            logger.info(String.format("%s timedout, result=%s", requestDesc, taskResult.name()));
         }

         return taskResult;
      } catch (InterruptedException e) {
         // Interruption stops the wait and reports Failed, whatever state the task is in.
         logger.error(requestDesc + " interrupted", e);
         // Reset the interrupt flag.
         Thread.currentThread().interrupt();

         return TaskStateDo.CompletionResult.Failed;
      }
   }
}
