/*
 * Base for an action made of several Tasks: it keeps their list, reports its shares as the sum of
 * their total shares, and passes a cancel request on to each task while holding the action lock.
 */
package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class ComplexAction extends Action {
   protected final List<Task> mTasksToExecute = new ArrayList<Task>();
   protected boolean mCancelPending = false;
   private static final Logger mLog = Logger.getLogger(ComplexAction.class);

   /**
    * A null array is rejected, but null elements are copied into the list unchecked.
    */
   protected ComplexAction(Task parentTask, Task[] tasksToExecute) {
      super(parentTask);
      Assert.notNull(tasksToExecute, "Invalid tasks to execute array: null");
      for (Task task : tasksToExecute) {
         mTasksToExecute.add(task);
      }
   }

   protected Task[] getTasks() {
      return mTasksToExecute.toArray(new Task[mTasksToExecute.size()]);
   }

   /**
    * Shares are recomputed here so that tasks added after construction count toward progress.
    */
   public void addTask(Task task) {
      mTasksToExecute.add(task);
      // re calculate total shares when adding tasks after ComplexAction is constructed.
      mSharesNum = getShares();
   }

   /**
    * Recomputes the sum on each call and caches it in mSharesNum; an empty list gives 0.
    */
   @Override
   public int getShares() {
      int shares = 0;
      for (Task task : mTasksToExecute) {
         shares += task.getTotalShares();
      }
      mSharesNum = shares;
      return mSharesNum;
   }

   public boolean getIsCancelPending() {
      synchronized (mActionLock) {
         return mCancelPending;
      }
   }

   /**
    * Returns the previous flag, so the first call returns false and later calls true; every task
    * is asked to cancel each time, and an empty task list fails the assertion.
    */
   public boolean requestCancel() {
      boolean prev;
      synchronized (mActionLock) {
         prev = mCancelPending;
         mCancelPending = true;
         Assert.that(null != mTasksToExecute && mTasksToExecute.size() > 0,
               "Invalid tasksToExecute when Cancel was called.");
         for (Task task : mTasksToExecute) {
            task.requestCancel();
         }

      }
      return prev;
   }
}
