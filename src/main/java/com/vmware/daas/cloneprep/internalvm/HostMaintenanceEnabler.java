/*
 * Sweeps the internal parent VMs of one host, one parent at a time, and writes a ready value into
 * the host's custom field only if every sweep succeeded. run returns early if the job is disabled;
 * otherwise it names the thread after the host and calls cleanupParentsForHost. That method lists
 * the host's parents and passes each to forceSweepParentVm, which wraps a ForceSweepParentVmTask
 * in a new internal request and blocks in submitRequest for that request's result. Any throwable
 * reaching run is logged and not rethrown. An instance built with the two-argument constructor
 * sweeps but never writes the custom field.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.HostStore;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.ClonePrepContext;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepParentVmTask;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;

import java.util.Set;

/**
 * A thread that sweeps the parent vms of the given host and then resets the host's maintenance
 * custom field.
 *
 */
public class HostMaintenanceEnabler implements Runnable {

   private static final Logger logger = Logger.getLogger(HostMaintenanceEnabler.class);

   // Timeout for the request sweeping a single parent vm.
   private static final TimeSpan ESTIMATED_SWEEP_TIME_PER_VM = TimeSpan.fromMinutes(5);

   private final String hostMoid;

   private final IVcSubsystem vcSubsystem;

   /**
    * Sentinel key meaning "no custom field to reset"; when key equals it, cleanupParentsForHost
    * sweeps parents but skips setCustomField.
    */
   private static final int AUTO_CLEANUP_KEY = Integer.MIN_VALUE;
   private final int key;

   public HostMaintenanceEnabler(String hostMoid, IVcSubsystem vcSubsystem) {
      this(hostMoid, vcSubsystem, AUTO_CLEANUP_KEY);
   }

   /**
    * Neither argument is checked for null here, unlike the cluster-level cleaner; key is the
    * custom field key later passed to setCustomField.
    */
   public HostMaintenanceEnabler(String hostMoid, IVcSubsystem vcSubsystem, int key) {
      this.hostMoid = hostMoid;
      this.vcSubsystem = vcSubsystem;
      this.key = key;
   }

   /**
    * Runs the job and sweeps parent vms of the host, then resets the maintenance customField
    * if all parents were swept.
    */
   @Override
   public final void run() {
      // The check runs before the thread is renamed, so a disabled job leaves the thread name
      // untouched.
      if (BackgroundJobsConfig.getInstance().isTaskDisabled(getClass())) {
         logger.info("Background job to enable host maintenance is disabled");
         return;
      }

      Thread currentThread = Thread.currentThread();
      try {
         // Name the current thread to ease debugging.
         currentThread.setName(String.format("HostMaintenanceEnabler-%s", hostMoid));
         logger.info("Background job to enable host maintenance for " + hostMoid + " commencing");
         cleanupParentsForHost();
      } catch (Throwable t) {
         logger.error("Background job " + getClass().getSimpleName() + " encountered error", t);
      } finally {
         logger.info("Background job " + getClass().getSimpleName() + " finished");
      }
   }

   private void cleanupParentsForHost() throws Exception {
      Set<String> parentVms =
            vcSubsystem.findAllParentVmsForHost(ClonePrepContext.get().getClonePrepUuid(), hostMoid);
      // Starts true, so a host with no parent VMs counts as fully cleaned and, with a real key,
      // still gets its custom field reset.
      boolean allParentsCleaned = true;
      // A failed parent does not stop the loop: the remaining parents are still swept, and only
      // the final reset is skipped.
      for (String parentMoid : parentVms) {
         TaskStateDo.CompletionResult result = forceSweepParentVm(parentMoid);
         if (result != TaskStateDo.CompletionResult.Success) {
            logger.error("Parent=" + parentMoid
                  + " for host " + hostMoid + " failed while sweeping. "
                  + "Will skip resetting the customField=InstantClone.Maintenance");
            allParentsCleaned = false;
         } else {
            if (logger.isDebugEnabled()) {
               logger.debug("Parent=" + parentMoid
                     + " for host " + hostMoid + " successfully swept.");
            }
         }
      }
      if (allParentsCleaned) {
         // Writes only when a real key was supplied, for example through the three-argument
         // constructor; with AUTO_CLEANUP_KEY the sweep is the whole job.
         if (key != AUTO_CLEANUP_KEY) {
            logger.info("All parents(" + parentVms.size()
                  + ") for host " + hostMoid
                  + " successfully swept. Resetting customField=InstantClone.Maintenance");

            // Stores the ready constant from HostStore, converted to its decimal string, under the
            // given field key on the host.
            vcSubsystem.setCustomField(hostMoid, key, String.valueOf(HostStore.READY_FOR_ADMIN_REQUESTED_MAINTENANCE));
         }
      }
   }

   private TaskStateDo.CompletionResult forceSweepParentVm(String parentMoId) throws CPException {
      Request request = RequestManager.getInstance().createNewInternalRequest("forceSweepParentVm");
      ForceSweepParentVmTask task =
            new ForceSweepParentVmTask(request, vcSubsystem, null, parentMoId);
      return submitRequest(request, task,
            String.format("forceSweepParentVm parentMoId=%s for host=%s",
                  parentMoId, hostMoid));
   }

   private TaskStateDo.CompletionResult submitRequest(Request request, Task task, String requestDesc)
         throws CPException {
      MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
      RequestManager.getInstance().runRequest(request, task, progressListener);
      // A fixed five minutes per request, since each request here sweeps exactly one parent VM.
      TimeSpan requestTimeout = ESTIMATED_SWEEP_TIME_PER_VM;
      try {
         boolean finished = progressListener.waitForCompletion(requestTimeout);
         // The result is read even after a timeout, so whatever state the task reports at that
         // moment is returned; cleanupParentsForHost treats any value other than Success as a
         // failure.
         TaskStateDo.CompletionResult taskResult = task.getResult();
         if (finished) {
            logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
         } else {
            logger.info(String.format("%s timedout, result=%s", requestDesc, taskResult.name()));
         }
         return taskResult;
      } catch (InterruptedException e) {
         logger.error(requestDesc + " interrupted", e);
         // Restores the interrupt flag cleared by the wait, and returns Failed so the caller does
         // not reset the custom field.
         Thread.currentThread().interrupt();
         return TaskStateDo.CompletionResult.Failed;
      }
   }
}
