/*
 * Bridges an asynchronous VC task to a thread that waits for it. invoke records whether the task
 * succeeded and wakes any waiters; waitForTaskResult blocks on the same lock until invoke has run,
 * then returns the recorded outcome. On success, and on a not-found error for a DestroyEntity
 * operation, the object's moid is removed from the subsystem's folder cache. Each instance serves
 * one task, and its completion flag is never reset.
 */
package com.vmware.daas.cloneprep.invsrv;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.VcProfileEntry;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.vcsubsystem.IVcSubsystem;
import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback;
import com.vmware.daas.cloneprep.vcsubsystem.VcTaskStatus;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic <code>VcTaskCompletionCallback</code> implementation that just remove tracking associated with
 * this task.
 */
public class InventoryVcTaskCompletionCallback implements VcTaskCompletionCallback {
   private static final Logger logger = Logger.getLogger(InventoryVcTaskCompletionCallback.class);

   private final ReentrantLock vcTaskCallbackLock = new ReentrantLock();
   private final Condition vcTaskCompleteCondition = vcTaskCallbackLock.newCondition();

   private final IVcSubsystem vcSubsystem;
   private final String objMoid;
   private final VcOperationContext.VcOperation vcOp;
   /**
    * Set only in invoke's finally block, under the lock, and tested by the wait loop in
    * waitForTaskResult.
    */
   private transient boolean isCompelted = false;
   /**
    * Remains false unless invoke sees Success, or an error that is a not-found
    * CPVcSubsystemException for DestroyEntity.
    */
   private transient boolean isSuccessful = false;

   /**
    * Ctor
    * @param vcSubsystem
    * @param objMoid
    * @param vcOp
    */
   public InventoryVcTaskCompletionCallback(IVcSubsystem vcSubsystem, String objMoid,
                                            VcOperationContext.VcOperation vcOp) {
      Assert.notNull(vcSubsystem, "VcSubsystem cannot be null");
      Assert.notNull(objMoid, "objMoid cannot be null");
      Assert.notNull(vcOp, "vcOp cannot be null");

      this.vcSubsystem = vcSubsystem;
      this.objMoid = objMoid;
      this.vcOp = vcOp;
   }

   @Override
   public ProfileEntry getProfileEntry() {
      // The profile entry carries only the subsystem's service URL; the second argument is null.
      VcProfileEntry pe = new VcProfileEntry(vcSubsystem.getServiceUrl(), null);
      return pe;
   }

   /*
    * Vc Task status callback
    */
   @Override
   public void invoke(VcTaskStatus status, Object result) {

      try {
         if (status == VcTaskStatus.Error) {
            // Only a CPVcSubsystemException result is inspected. Any other error result leaves
            // isSuccessful false, and the waiter then sees failure.
            if (result instanceof CPVcSubsystemException) {
               // If it this was a destroy and the MO was already deleted, consider
               // this a success.
               CPVcSubsystemException e = (CPVcSubsystemException)result;
               if (e.isMoNotFound() && this.vcOp == VcOperationContext.VcOperation.DestroyEntity) {
                  logger.warn("Managed Object: " + objMoid + " not found.  Consider deleted");
                  vcSubsystem.removeFolderFromCache(objMoid);
                  isSuccessful = true;
               }
            }
         } else if (status == VcTaskStatus.Success) {
            vcSubsystem.removeFolderFromCache(objMoid);
            isSuccessful = true;
            if (logger.isDebugEnabled()) {
               logger.debug("Vc Task: " + vcOp.getVcMethodName() +
                            " completed successfully.");
            }
         }
      }
      catch (Exception e) {
         // An exception here, for example from cache removal, is logged and swallowed; the finally
         // block still marks the task complete.
         logger.warn("Exception encountered during callback handling", e);
      }
      finally {
         try {
            // Runs however invoke exits, so a waiting thread is released as soon as the task
            // reports back.
            vcTaskCallbackLock.lock();
            isCompelted = true;
            vcTaskCompleteCondition.signalAll();
         } finally {
            vcTaskCallbackLock.unlock();
         }
      }
   }

   /*
    * Helper method to wait for task completion
    */
   boolean waitForTaskResult() {
      try {
         vcTaskCallbackLock.lock();
         // check under the lock so a completion signalled before waiting is not missed
         while (!isCompelted) {
            // await releases the lock while it sleeps, and the loop guards against spurious
            // wakeups.
            vcTaskCompleteCondition.await();
         }
      }
      catch (InterruptedException ie) {
         // On interrupt, the thread's interrupt flag is restored and the wait ends early. The
         // method then returns the current isSuccessful, which is false if invoke has not yet set
         // it.
         Thread.currentThread().interrupt();
      }
      finally {
         vcTaskCallbackLock.unlock();
      }
      return isSuccessful;

   }

   /*
    * (non-Javadoc)
    * @see com.vmware.daas.cloneprep.vcsubsystem.VcTaskCompletionCallback#getAction()
    */
   @Override
   public VcAction getAction() {
      // Not currently used by this implementation
      return null;
   }
}
