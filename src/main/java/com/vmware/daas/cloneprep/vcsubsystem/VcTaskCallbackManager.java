/*
 * Decouples running task-completion callbacks from the thread that reports them. performCallback
 * puts results on an unbounded queue; a dispatcher thread, started in the private constructor,
 * takes each one and hands it to a five-thread pool, where the callback runs and its exceptions
 * are caught. teardown sets the shutdown flag, interrupts the dispatcher and discards the
 * singleton, so the next getInstance builds a fresh manager with its own thread and pool.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Ensures to execute VC completion callback. Any exceptions in callback don't propagate to thread
 * trying to complete callback.
 *
 */
public class VcTaskCallbackManager {

   private static final Logger logger = Logger.getLogger(VcTaskCallbackManager.class);

   /**
    * volatile so the unlocked check in getInstance sees a fully constructed manager.
    */
   private static volatile VcTaskCallbackManager singleton;
   private final LinkedBlockingQueue<VcTaskCallbackResult> queue = new LinkedBlockingQueue<>();
   private volatile boolean shutdown = false;
   private final Thread mainThread = new Thread() {
      @Override
      public void run() {
         while (!shutdown) {
            try {
               VcTaskCallbackResult vcCbResult = queue.take();
               // With five pool threads, callbacks can run concurrently and finish in a different
               // order from the queue.
               vcCallbackExecutor.execute(new VcCallbackExecutor(vcCbResult));
            } catch (InterruptedException exception) {
               logger.info("Interrupted while retrieve from the queue.");
               Thread.currentThread().interrupt();
            }
         }
         // Lets callbacks already handed to the pool finish, but results still waiting in the
         // queue are never run.
         vcCallbackExecutor.shutdown();
      }
   };

   /**
    * Field initializers run before the constructor body, so the pool exists before mainThread
    * starts and takes from the queue.
    */
   private ExecutorService vcCallbackExecutor = Executors.newFixedThreadPool(5);

   private VcTaskCallbackManager() {
      mainThread.start();
   }

   public static final VcTaskCallbackManager getInstance() {
      if (singleton == null) {
         synchronized (VcTaskCallbackManager.class) {
            if (singleton == null) {
               singleton = new VcTaskCallbackManager();
            }
         }
      }
      return singleton;
   }

   /**
    * Stops the callback thread and discards the current instance, so that a later getInstance()
    * creates a new one.
    */
   public static final synchronized void teardown() {
      if (singleton != null) {
         // The flag is set before the interrupt so that the loop, once woken from take, sees it
         // and exits.
         singleton.shutdown = true;
         singleton.mainThread.interrupt();
         singleton = null;
      }
   }

   public boolean performCallback(VcTaskCallbackResult vcTaskCbResult) {
      // The queue has no set capacity, so offer normally returns true without blocking.
      return queue.offer(vcTaskCbResult);
   }

   /** Ensures to execute VC completion callback. Any exceptions in callback don't propagate. */
   private class VcCallbackExecutor implements Runnable {

      private VcTaskCallbackResult taskCallbackResult;

      private VcCallbackExecutor(VcTaskCallbackResult taskCbResult) {
         taskCallbackResult = taskCbResult;
      }

      @Override
      public void run() {
         VcTaskCompletionCallback vcCb = taskCallbackResult.getVcTaskCb();
         Assert.notNull(vcCb, "VcTaskCompletionCallback is null");
         try {
            // Any exception from the callback is caught here, so the pool thread survives and the
            // thread that queued the result never sees it.
            vcCb.invoke(taskCallbackResult.taskStatus, taskCallbackResult.result);
         } catch (Exception exception) {
            String logString = ((vcCb.getAction() != null) ? vcCb.getAction().getLogString() : "");
            if (vcCb.getAction() != null) {
               logger.warn("Exception in callback: " + logString + ". Exception: "
                     + exception.getMessage() + ". Ignoring");
               if (logger.isDebugEnabled()) {
                  logger.debug("Exception in callback: " + logString + ". Exception Details: "
                        + ExceptionUtils.getStackTrace(exception) + ".");
               }
            }
         }
      }

   }

}
