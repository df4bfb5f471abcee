/*
 * Schedules every job in a fixed array on one scheduled thread pool with one thread per job. Each
 * job gets its own initial delay and a fixed delay between runs. initialize() and shutdown() are
 * synchronized on the class and share the static EXECUTOR field. A second initialize() does
 * nothing until shutdown() has cleared it.
 */
package com.vmware.daas.cloneprep.backgroundjob;

import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class BackgroundJobExecutor {

   private static final Logger logger = Logger.getLogger(BackgroundJobExecutor.class);
   /**
    * Null means not initialized; shutdown() dereferences it, so it needs a prior initialize().
    */
   private static ScheduledExecutorService EXECUTOR = null;

   private static final BackgroundJob[] BACKGROUND_JOBS = {
      new InternalVmSweeper(),
      new ParentVmRecoverer()
   };

   public static synchronized void initialize() {
      if (EXECUTOR != null) {
         logger.info("BackgroundJobExecutor is already initialized");
         return;
      }
      logger.info("Initializing BackgroundJobExecutor");
      EXECUTOR = Executors.newScheduledThreadPool(BACKGROUND_JOBS.length, new BackgroundThreadFactory());
      for (BackgroundJob job : BACKGROUND_JOBS) {
         logger.info("info: initializing background job with initial delay "
             + job.getInitialWakeupInterval().getSeconds() + "sec. and delay " + job.getWakeupInterval().getSeconds()
             + "sec.");
         // A fixed delay counts from the end of one run to the start of the next, so a slow job
         // never overlaps itself. For example, an initial delay of 60 s and a delay of 300 s gives
         // a first run at 60 s, then each later run 300 s after the previous one ends.
         EXECUTOR.scheduleWithFixedDelay(job,
             job.getInitialWakeupInterval().getSeconds(),
             job.getWakeupInterval().getSeconds(),
             TimeUnit.SECONDS);
      }
      logger.info("Initialized BackgroundJobExecutor");
   }

   public static synchronized void shutdown() {
      EXECUTOR.shutdownNow();
      EXECUTOR = null;
   }

   private static final class BackgroundThreadFactory implements ThreadFactory {
      private static final String prefix = "BackgroundJob";
      /**
       * Static, so names run BackgroundJob-1, BackgroundJob-2 and so on across all factory
       * instances in the process.
       */
      private static int counter = 1;

      @Override
      public Thread newThread(Runnable r) {
         return new Thread(r, String.format("%s-%d", prefix, counter++));
      }
   }

}
