package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcTaskTimedOutException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.PropertyChange;

/**
 * A VC Task class encapsulates a VC task.
 *
 */
public abstract class VcTask {
   /**
    * Shared by all tasks; handleVcException logs the MoRef type and value, not the exception, at
    * warn level.
    */
   private static final Logger log = Logger.getLogger(VcTask.class);
   private final ManagedObjectReference taskOrVmMoRef;
   protected VcTaskCompletionCallback vcTaskCb;
   protected long startTime;
   protected final VcSubsystem25 vcSubsystem;

   /**
    * Create a VC task
    * 
    * @param viClient - VC subsystem
    * @param taskOrVmMoRef - The task MoRef or VM MoRef.
    * @param vcTaskCb - Callback to be invoked when the VC task is complete
    */
   protected VcTask(VcSubsystem25 viClient, ManagedObjectReference taskOrVmMoRef,
         VcTaskCompletionCallback vcTaskCb) {
      Assert.notNull(viClient, "VC subsystem should not be null.");
      Assert.notNull(taskOrVmMoRef, "taskOrVmMoRef parameter should not null.");

      this.vcSubsystem = viClient;
      this.taskOrVmMoRef = taskOrVmMoRef;
      // The callback is not asserted and may be null; handleVcException then only logs.
      this.vcTaskCb = vcTaskCb;
      // the time the vc task was started (i.e. the time the task is created)
      this.startTime = System.currentTimeMillis();
   }

   /**
    * The VC subsystem
    * 
    * @return
    */
   protected VcSubsystem25 getViClient() {
      return vcSubsystem;
   }

   /**
    * The task or VM MoRef
    * 
    * @return The MoRef
    */
   public ManagedObjectReference getMoRef() {
      return taskOrVmMoRef;
   }

   /**
    * Is the VC task timed out?
    * 
    * @return true if the VC task in timed out
    */
   public boolean isTimedOut() {
      // Elapsed time must strictly exceed the timeout. With a 60000 ms timeout, a task is timed
      // out at 60001 ms after creation but not at 60000 ms.
      boolean timedOut = VcSubsystemFactory.getVcTaskTimeout().getMilliSeconds() < System.currentTimeMillis()
            - startTime;

      return timedOut;
   }

   /**
    * Method called when a PropertyChangeUpdate request-async comes back have filterset where either
    * the task status has changed.
    * 
    * @param changes : Array of property change updates.
    * @return - Returns true if the update is complete. This is needed to cancel the property
    *         collectors.
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */

   protected abstract boolean handleTaskChanges(PropertyChange[] changes)
         throws CPVcSubsystemException, CPVcException;
   /**
    * Call this to update the state of the task based on the input changes
    * 
    * @param changes the changes that presumably correspond to either a task MoRef or VM MoRef
    * @return true if the task is complete
    * @throws CPVcSubsystemException
    * @throws CPVcException
    */
   public boolean updateState(PropertyChange[] changes)
         throws CPVcSubsystemException, CPVcException {
      return handleTaskChanges(changes);
   }

   /**
    * Handles a VC exception
    * 
    * @param ex the exception
    */
   public void handleVcException(CPException ex) {
      Assert.notNull(ex, "A exception argument should not be null.");
      log.warn("Got a VC Exception for {}: {}",
            new Object[] { taskOrVmMoRef.getType().toString(), taskOrVmMoRef.getValue() });
      log.debug("Got a VC Exception for {}: {}",
            new Object[] { taskOrVmMoRef.getType().toString(), taskOrVmMoRef.getValue(), ex });
      // The callback runs directly on the calling thread, not through VcTaskCallbackManager, so
      // any exception it throws reaches the caller.
      if (vcTaskCb != null) {
         // A CPVcTaskTimedOutException maps to TimedOut; every other exception maps to Error.
         vcTaskCb.invoke(
               (ex instanceof CPVcTaskTimedOutException) ? VcTaskStatus.TimedOut
                     : VcTaskStatus.Error,
               ex);
      }
   }

}
