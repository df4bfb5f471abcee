package com.vmware.daas.cloneprep.workflowengine;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.callbacks.CanActionBeExecuted;
import com.vmware.daas.cloneprep.common.callbacks.FaultBuilder;
import com.vmware.daas.cloneprep.common.callbacks.InterpretActionResult;
import com.vmware.daas.cloneprep.common.callbacks.PostActionExecute;
import com.vmware.daas.cloneprep.common.callbacks.PreActionExecute;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.dataobject.TaskStateDo.CompletionResult;

/**
 * ActionLink is a link in a workflow. It holds the callbacks associated with the action.
 * The actionLinks have corresponding actions. The link is used to associate the corresponding
 * External workflow with the corresponding action.
 */
public class ActionLink
{
   /**
    * Constructor that creates an action with no success/failure handling callbacks.
    *
    * @param preAction        Action to execute before the execution of the current action.
    * @param postAction       Will be called upon the completion of the current action.
    * @param faultBuilder     not used
    */
   public ActionLink(final PreActionExecute preAction,
                     final PostActionExecute postAction,
                     FaultBuilder faultBuilder)
   {
      // A link with no action has no default delegates. canExecuteAction and getActionResult fail
      // until their delegates are set, and getAction fails always. execute, cancel,
      // notifyTaskReady and getLogString throw on the null action.
      action = null;
      canExecuteAction = null;
      interpretActionResult = null;
      this.preAction = preAction;
      this.postAction = postAction;

   }

   /**
    * Constructor that sets action and success <code>continuations</code>.
    *
    * @param action           Action that this link is associated with.
    * @param preAction        Action to execute before the execution of the current action.
    * @param postAction       Will be called upon the <b>successful</b> completion of the current action.
    * @param faultBuilder     not used
    */
   public ActionLink(final Action action,
                     final PreActionExecute preAction,
                     final PostActionExecute postAction,
                     FaultBuilder faultBuilder)
   {
      Assert.notNull(action, "Action cannot be null");

      this.action = action;
      this.preAction = preAction;
      this.postAction = postAction;

      canExecuteAction = new CanActionBeExecuted()
      {
         @Override
         public boolean invoke()
         {
            // The action runs only while the parent task is still Incomplete. Once the task has
            // any final result, later links are skipped.
            return action.getTaskResult() == CompletionResult.Incomplete;
         }
      };

      interpretActionResult = new InterpretActionResult()
      {
         @Override
         public CompletionResult invoke()
         {
            // By default the link's result is simply the action's own result.
            return action.getResult();
         }
      };
   }

   /**
    * @return The action associated with this link.
    */
   public Action getAction()
   {
      Assert.notNull(action, "Action cannot be null.");
      return action;
   }


   /**
    * Set callback for 'can execute action' delegate.
    *
    * @param canExecute Method that can be called to check if an action can be executed.
    */
   public void setCanExecuteActionDelegate(final CanActionBeExecuted canExecute)
   {
      Assert.notNull(canExecute, "CanExecuteAction delegate is null.");
      canExecuteAction = canExecute;
   }

   /**
    * @return The pre action execute delegate.
    */
   public PreActionExecute getPreActionDelegate()
   {
      return preAction;
   }

   /**
    * @return The post action execute delegate.
    */
   public PostActionExecute getPostActionDelegate()
   {
      return postAction;
   }

   /**
    * @return the action execution result. True if action can be executed, false otherwise.
    */
   public boolean canExecuteAction()
   {
      Assert.notNull(canExecuteAction, "CanExecuteAction delegate is null.");
      return canExecuteAction.invoke();
   }

   /**
    * Set callback for 'interpret action result' delegate.
    *
    * @param interpreter Method that can be called to get the result of an action.
    */
   public void setActionResultInterpreter(final InterpretActionResult interpreter)
   {
      Assert.notNull(interpreter, "InterpretActionResult delegate is null.");
      interpretActionResult = interpreter;
   }

   /**
    * @return the action result. Fails if delegate in not set.
    */
   public CompletionResult getActionResult()
   {
      Assert.notNull(interpretActionResult, "No delegate to interpret result.");
      return interpretActionResult.invoke();
   }

   /**
    * Executes pre-action if it is defined.
    *
    * @throws CPException If any error occurs in callback.
    */
   public void executePreAction()
      throws CPException
   {
      if (preAction != null)
      {
         // Without a pre-action, actionParams stays null and execute passes null to the action.
         this.actionParams = preAction.invoke();
      }
   }

   /**
    * Execute post-action if it is defined.
    * Calling this for a failed action is invalid use case.
    *
    * @throws CPException If any error occurs in callback.
    */
   public void executePostAction(Action inheritAction)
      throws CPException
   {

      if (action != null)
      {
         // This check applies only to links with an action; an action-less link runs its
         // post-action unconditionally.
         Assert.that(getActionResult() == CompletionResult.Success,
                     "This method does not handle failed state.");
      }
      if (postAction != null)
      {
         // The post-action receives the caller's inherited action, not necessarily this link's
         // action.
         postAction.invoke(inheritAction);
      }
   }

   /**
    * This should be called when executing the action for task processing.
    */
   public void execute()
      throws CPException
   {
      // The profile enters its running state before execution, so the recorded timing covers the
      // action's work.
      action.getProfileEntry().goRun();
      action.execute(actionParams);
   }

   public void cancel()
   {
      // Action.cancel calls notifyTaskReady, which ends the profile again.
      action.getProfileEntry().end();
      action.cancel();
   }

   public void notifyTaskReady()
   {
      action.notifyTaskReady();
   }

   public String getLogString()
   {
      return action.getLogString();
   }

   /** Action to execute before the execution of the current action. */
   private final PreActionExecute preAction;

   /** Action to execute after the execution of the current action. */
   private final PostActionExecute postAction;

   /** The action associated with the link. */
   private final Action action;

   /**
    * Predicate to that returns a bool based on whether the action associated with the link, can be executed.
    * This predicate is evaluated in context that has information about the parent task that was executed.
    */
   private CanActionBeExecuted canExecuteAction;

   /**
    * Delegate that returns the result of the action associated with the link.
    */
   private InterpretActionResult interpretActionResult;

   /**
    * Filled only by executePreAction, which must run before execute for the action to see these
    * parameters.
    */
   private ActionInParam actionParams;
}
