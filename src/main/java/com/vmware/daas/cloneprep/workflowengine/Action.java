package com.vmware.daas.cloneprep.workflowengine;

import static com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult.Failed;
import static com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult.Incomplete;
import static com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult.Success;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;
import com.vmware.daas.cloneprep.common.profiling.Profileable;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;
import com.vmware.vdi.logger.Logger;

/**
 * Action, that needs to be executed inside a task. One or more actions form the list of steps
 * inside task.
 */
public abstract class Action implements Profileable
{
   protected Action(final Task parentTask)
   {
      Assert.notNull(parentTask, "ParentTask is null");

      mParentTask = parentTask;
      mSharesNum = 0;
      mActionLock = new Object();
      mSrvEndPoint = null;
      mActionResult = Incomplete;

      // Must stay after mParentTask is assigned, because the profile entry copies the request and
      // task ids from the parent task's profile entry.
      profile = createProfileEntry();
   }

   protected Action(final Task parentTask,
                    final ServiceEndPoint srvEndPoint)
   {
      // The delegating constructor sets every default first; only the endpoint is then replaced.
      this(parentTask);

      mSrvEndPoint = srvEndPoint;
   }

   private ProfileEntry createProfileEntry()
   {
      ProfileEntry pe = new ProfileEntry(ProfileEntry.ProfileLevel.ACTION,
                                         ProfileEntry.ProfileBehavior.NO_OP_ON_CREATE);

      pe.addProfileDetail(ProfileEntry.ProfileField.REQUEST_ID,
                          this.getParentTask().getProfileEntry().getProfileDetail(
                             ProfileEntry.ProfileField.REQUEST_ID));

      pe.addProfileDetail(ProfileEntry.ProfileField.TASK_ID,
                          this.getParentTask().getProfileEntry().getProfileDetail(
                             ProfileEntry.ProfileField.TASK_ID));

      pe.addProfileDetail(ProfileEntry.ProfileField.ACTION_NAME, this.getClass().getSimpleName());

      return pe;
   }

   protected Task getParentTask()
   {
      return mParentTask;
   }

   /**
    * Overridden by each action.
    *
    * @param inParam The parameters collected before the action execution.
    * @throws CPException
    */
   abstract public void execute(final ActionInParam inParam)
      throws CPException;

   /**
    * @return the completion result of the current action.
    */
   public CompletionResult getResult()
   {
      return mActionResult;
   }

   /**
    * @return the completion result of the parent task from an action's perspective
    */
   public CompletionResult getTaskResult()
   {
      Assert.notNull(mParentTask, "Parent task is null.");
      return mParentTask.getResult();
   }


   public String getLogString()
   {
      // Built on first use and cached, so later changes to the parent task's log string are not
      // reflected.
      if (logString == null)
      {
         StringBuilder msg = new StringBuilder();
         msg.append(this.getClass().getSimpleName())
            .append(" of ")
            .append(mParentTask.getLogString());
         logString = msg.toString();
      }
      return logString;
   }

   /**
    * Get message for action failure during cleanup.
    *
    * @param vmName Virtual machine name for which the task is failed.
    * @return Action failure message.
    */
   public String getCleanupFailureMessage(final String vmName)
   {
      if (logger.isDebugEnabled())
      {
         if (getException() == null)
         {
            logger.debug("Failed action doesn't have an exception details.");
         }
      }
      // With no exception recorded, the message ends in "null".
      return "Action failed with exception: " + getException();
   }

   /**
    * Sets the completion result of the current action.
    * All actions must call this method when they finish.
    *
    * @param result   Indicates how the action completed
    * @param exc The corresponding exception in case of a failed result
    */
   protected void setResult(CompletionResult result,
                            CPException exc)
   {
      // These checks run only when Java assertions are enabled. Without them, a second call
      // overwrites an earlier result.
      assert Incomplete == mActionResult : "Result can only be set on a not completed action.";
      assert (result != Failed || exc != null) : "Action failed, but didn't provide an exception.";

      mActionResult = result;
      mException = exc;
   }

   /**
    * Sets the completion result of the current action to Success.
    * All actions must call this method when they finish successfully.
    */
   protected void setSuccessResult()
   {
      setResult(Success, null);
   }

   /**
    * Sets the completion result of the current action to Failed and sets an exception.
    * All actions must call this method when they finish and they fail and an exception is thrown.
    *
    * @param exception exception that was thrown
    */
   protected void setFailedResult(CPException exception)
   {
      setResult(Failed, exception);
   }

   /**
    * Sets the number of action shares already done.
    * Nobody else will update this value.
    *
    * @param sharesDone - new number of shares this action is done.
    */
   public void setSharesDone(int sharesDone)
   {
      // Only the upper bound is checked. With mSharesNum left at its default of 0, any positive
      // value fails, so atomic actions must set mSharesNum first.
      Assert.that(sharesDone <= mSharesNum, "sharesDone is bigger than mSharesNum!");
      mSharesDone = sharesDone;
   }

   /**
    * Gets the number of shares this action is consisted off. By default is 0.
    * All atomic actions should set mSharesNum at their creation. Composite actions
    * should override this method and return the sum of their underline one.
    *
    * @return - the number of action shares.
    */
   public int getShares()
   {
      return mSharesNum;
   }

   /**
    * @return The number of undone shares.
    */
   public int getSharesLeft()
   {
      // For example, 10 shares with 4 done leaves 6.
      return mSharesNum - mSharesDone;
   }

   public void cancel()
   {
      // Canceling of the action.
      // Set its result to canceled
      mActionResult = CompletionResult.Canceled;
      notifyTaskReady();
   }

   /**
    * Notify parent task that task is ready
    */
   protected void notifyTaskReady()
   {
      // Ending the profile here also covers cancel; ActionLink.cancel ends it once before that, so
      // end() runs twice on that path.
      profile.end();

      if ((ProfileEntry.isEnabled()) && logger.isDebugEnabled())
      {
         logger.debug(profile.getProfile());
      }

      try
      {
         // A notification failure is logged and swallowed; the caller is not told the task was not
         // notified.
         WorkflowEngine.getInstance().notifyTaskReady(getParentTask());
      }
      catch (CPException e)
      {
         logger.error("Error notifying that task is ready for " + getLogString() + ". " + e.getMessage());
         if (logger.isDebugEnabled())
         {
            logger.debug(e);
         }
      }
   }

   public ServiceEndPoint getServiceEndPoint()
   {
      // Only the two-argument constructor sets the endpoint; actions built with the one-argument
      // constructor fail here.
      Assert.notNull(mSrvEndPoint, "Service end point not initialized");
      return mSrvEndPoint;
   }

   public CPException getException()
   {
      return mException;
   }

   @Override
   public ProfileEntry getProfileEntry()
   {
      return profile;
   }

   /**
    * inherited action can only into up not down
    * @param action
    * @return the common action
    */
   public Action getEffectiveAction(Action action)
   {
      if(action == null)
      {
         return this;
      }
      // When the two classes are related, the more general one wins. If this is a subclass B of A
      // and action is an A, action is returned. If this is an A and action is a B, this is
      // returned. For unrelated classes or a null argument, this is returned.
      if(action.getClass().isAssignableFrom(this.getClass()))
      {
         // action into up not down
         return action;
      }
      return this;
   }
   /** Reference on the parent task,
    within which the current action is executed */
   private final Task mParentTask;
   /** Logger */
   private static final Logger logger = Logger.getLogger(Action.class);
   /** Holds how many work units this action is added to parent task */
   protected int mSharesNum;
   /** Holds how many work units this action has completed */
   private int mSharesDone = 0;
   /** The result of the action. In the beginning we always set it to incomplete. */
   private CompletionResult mActionResult = Incomplete;
   /** Each action has a lock */
   protected Object mActionLock;
   /** the end point the action is working on */
   protected ServiceEndPoint mSrvEndPoint;
   /** Action might have an exception that has caused its execution to fail */
   private CPException mException;
   /** Captures the action timing information */
   private final ProfileEntry profile;
   /** logString is used to prevent additional memory allocations by caching generated string. */
   private String logString;
}
