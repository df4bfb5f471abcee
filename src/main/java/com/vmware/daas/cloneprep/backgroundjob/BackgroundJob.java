/*
 * Runs one periodic maintenance task as a Runnable. run() skips the task if BackgroundJobsConfig
 * disables this class, and otherwise pushes the class name onto the logging context and clears the
 * request id. It then calls the subclass's execute(), logging any Throwable instead of letting it
 * escape. Subclasses supply execute() and three TimeSpan values: the scheduler reads the two
 * wakeup intervals, and submitRequest reads the request timeout. submitRequest hands a Request and
 * Task to RequestManager, then blocks until a MaintenanceRequestListener reports the request is no
 * longer running or the timeout passes.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo;
import com.vmware.daas.cloneprep.request.Request;
import com.vmware.daas.cloneprep.request.RequestManager;
import com.vmware.daas.cloneprep.workflowengine.RequestId;
import com.vmware.daas.cloneprep.workflowengine.Task;
import com.vmware.vdi.logger.Logger;
import com.vmware.vdi.logger.NDC;

/**
 * A BackgroundJob is intended to run periodically and perform a one time action
 */
public abstract class BackgroundJob implements Runnable {

   private static final Logger logger = Logger.getLogger(BackgroundJob.class);

   protected abstract void execute() throws Throwable;

   protected abstract TimeSpan getInitialWakeupInterval();

   protected abstract TimeSpan getWakeupInterval();

   protected abstract TimeSpan getRequestTimeout();

   /**
    * Being final, subclasses cannot bypass the disabled check, the logging context or the error
    * handling around execute().
    */
   @Override
   public final void run() {
      if (BackgroundJobsConfig.getInstance().isTaskDisabled(this.getClass())) {
         logger.info("Background job " + this.getClass().getSimpleName() + " is disabled");
         return;
      }
      // The pop in finally keeps the logging context stack balanced whether execute() returns
      // normally or throws.
      try {
         NDC.push(this.getClass().getSimpleName());
         logger.info("Background job " + this.getClass().getSimpleName() + " commencing");
         // Background jobs are not associated with one single request.
         RequestId.set(null);
         execute();
      } catch (Throwable t) {
         logger.error("Background job " + this.getClass().getSimpleName() + " encountered error", t);
      } finally {
         logger.info("Background job " + this.getClass().getSimpleName() + " finished");
         NDC.pop();
      }
   }

   /**
    * Starts the request asynchronously, then blocks the caller for up to getRequestTimeout(). It
    * returns in either case and only logs the task result; nothing here cancels a request that
    * overran the timeout.
    */
   protected void submitRequest(Request request, Task task, String requestDesc) throws CPException {
      MaintenanceRequestListener progressListener = new MaintenanceRequestListener(requestDesc);
      RequestManager.getInstance().runRequest(request, task, progressListener);

      // Calculate timeout
      TimeSpan requestTimeout = getRequestTimeout();
      try {
         // A false value indicates that request didn't complete within timeout window
         boolean finished = progressListener.waitForCompletion(requestTimeout);
         // The result is read even after a timeout, so the logged value is whatever state the task
         // holds at that moment.
         TaskStateDo.CompletionResult taskResult = task.getResult();

         if (finished) {
            logger.info(String.format("%s finished, result=%s", requestDesc, taskResult.name()));
         } else {
            logger.info(String.format("%s timedout, result=%s",
                requestDesc, taskResult.name()));
         }
      } catch (InterruptedException e) {
         logger.error(requestDesc + " interrupted", e);
         // Catching InterruptedException clears the thread's interrupt flag, so it is set again
         // for the pool thread to see.
         Thread.currentThread().interrupt();
      }

   }
}
