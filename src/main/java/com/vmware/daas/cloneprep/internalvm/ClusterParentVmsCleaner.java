package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.backgroundjob.MaintenanceRequestListener;
import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.workflowengine.ForceSweepAllParentVmsTask;
import com.vmware.vdi.logger.Logger;

/**
 * Runnable job that force-sweeps every parent vm of one cluster in a single internal request, then
 * waits for it within a timeout scaled to the parent count.
 */
public class ClusterParentVmsCleaner implements Runnable {

   private static final Logger logger = Logger.getLogger(ClusterParentVmsCleaner.class);

   // Estimated time in minutes to sweep one parent vm, used to compute the request timeout.
   private static final int ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES = 5;

   // The cluster for this job.
   private final CPComputeResource cluster;

   // VC subsystem to access VC.
   private final IVcSubsystem vcSubsystem;

   public ClusterParentVmsCleaner(CPComputeResource cluster, IVcSubsystem vcSubsystem) {
      Assert.notNull(cluster, "cluster is null");
      Assert.notNull(vcSubsystem, "vcSubsystem is null");
      this.cluster = cluster;
      this.vcSubsystem = vcSubsystem;
   }

   /**
    * Runs the job and sweeps parent vms for all hosts of the cluster.
    */
   @Override
   public final void run() {
      // The disabled check comes before the try block, so a disabled job leaves the thread name
      // unchanged and skips the "finished" log.
      if (BackgroundJobsConfig.getInstance().isTaskDisabled(getClass())) {
         logger.info("Background job to clean up parent vms is disabled");
         return;
      }

      Thread currentThread = Thread.currentThread();
      try {
         // Name the current thread to ease debugging.
         currentThread.setName(String.format("ClusterParentVmsCleaner-%s", cluster.getMoid()));

         logger.info("Background job to clean up parent vms for {} commencing", cluster.getMoid());
         cleanupParentsForCluster();
      } catch (Throwable t) {
         logger.error("Background job {} for cluster {} encountered error {}.", getClass().getSimpleName(),
               cluster.getMoid(), t);
      } finally {
         logger.info("Background job {} finished.", getClass().getSimpleName());
      }
   }

   /**
    * Cleans up parent vms for all hosts in given cluster.
    */
   private void cleanupParentsForCluster() throws Exception {

      // One request covers all parents of the cluster, unlike HostMaintenanceEnabler, which uses
      // one request per parent.
      Request request = RequestManager.getInstance().createNewInternalRequest(getClass().getSimpleName());
      ForceSweepAllParentVmsTask task =
            new ForceSweepAllParentVmsTask(request, vcSubsystem.getVcConfig(), cluster.getMoid());
      // a failed task result is only logged, not propagated
      submitRequest(
            request,
            task,
            String.format("%s is about to clean up %d parent vms for cluster=%s", getClass().getSimpleName(),
                  task.getNumOfParents(), cluster.getMoid()));
   }

   private void submitRequest(Request request,
                              ForceSweepAllParentVmsTask task,
                              String requestDesc) throws CPException {
      MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
      RequestManager.getInstance().runRequest(request, task, progressListener);

      // Timeout is the estimated sweep time per parent vm times the number of parents (at least one).
      TimeSpan requestTimeout =
            TimeSpan.fromMinutes(ESTIMATED_SWEEP_TIME_PER_VM_IN_MINUTES * Math.max(task.getNumOfParents(), 1));

      try {
         // A timeout only changes the log line: nothing here stops the request, and the method
         // returns normally.
         boolean finished = progressListener.waitForCompletion(requestTimeout);
         TaskStateDo.CompletionResult taskResult = task.getResult();
         if (finished) {
            logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
         } else {
            logger.info(String.format("%s timedout, result=%s", requestDesc, taskResult.name()));
         }
      } catch (InterruptedException e) {
         logger.error("{} interrupted with exception {}", requestDesc, e);
         // Restores the interrupt flag that the wait cleared, so code further up this thread can
         // still see the interruption.
         Thread.currentThread().interrupt();
      }
   }
}
