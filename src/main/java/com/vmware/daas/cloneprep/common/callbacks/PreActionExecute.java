package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Action specific implementation gets executed before an action executes.
 */
public interface PreActionExecute extends ActionInParam {
   /**
    * Runs before the action and returns its ActionInParam.
    */
   ActionInParam invoke() throws CPException;
}
