package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.dataobject.TaskStateDo;

/**
 * Interprets result of actions and gives appropriate result
 */
public interface InterpretActionResult {
   /**
    * Gives the completion result to record for the finished action.
    */
   TaskStateDo.CompletionResult invoke();
}
