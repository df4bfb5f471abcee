package com.vmware.daas.cloneprep.action;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.callbacks.ActionInParam;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.workflowengine.Action;
import com.vmware.daas.cloneprep.workflowengine.ActionLink;
import com.vmware.daas.cloneprep.workflowengine.ServiceEndPoint;
import com.vmware.daas.cloneprep.workflowengine.Task;

/**
 * Token action that does nothing besides notifying the workflow engine that the action has been executed. This action is
 * ensured to complete successfully.
 */
public class NoOpAction extends Action {

   /**
    * Creates a simple NoOp link with a single share.
    */
   public static ActionLink constructSimpleNoOpAction(Task parentTask) {
      // Same as constructOptionalNoOpAction with one share.
      return constructOptionalNoOpAction(parentTask, 1);
   }

   /**
    * Creates a NoOp link with the given number of shares.
    */
   public static ActionLink constructOptionalNoOpAction(Task parentTask, int shares) {

      Assert.notNull(parentTask, "ParentTask cannot be null");
      NoOpAction noOpAction = new NoOpAction(parentTask, shares);
      // The link wraps only the action; the other three arguments are left null.
      ActionLink actionLink = new ActionLink(noOpAction, null, null, null);
      return actionLink;
   }

   /**
    * Constructor: create a NoOpAction.
    */
   public NoOpAction(Task parentTask, int shares) {
      super(parentTask, ServiceEndPoint.OTHER);
      mSharesNum = shares;
   }

   /**
    * Executes the action.
    */
   @Override
   public void execute(ActionInParam actionParams) throws CPException {
      // The success result is set before the notification, so the task already sees a successful
      // result when it is notified.
      setSuccessResult();
      notifyTaskReady();
   }
}
