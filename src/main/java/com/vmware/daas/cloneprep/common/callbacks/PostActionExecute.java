package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.workflowengine.Action;

/**
 * Action specific implementation gets executed after an action finishes.
 * It will usually involve sending notifications to listeners.
 */
public interface PostActionExecute extends ActionInParam {

   /**
    * Receives the finished action and may throw CPException if its follow-up work fails.
    */
   void invoke(Action result) throws CPException;
}
