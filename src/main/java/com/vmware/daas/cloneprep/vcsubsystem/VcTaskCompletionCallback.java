package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.action.VcAction;
import com.vmware.daas.cloneprep.common.profiling.ProfileEntry;

/**
 * A VC task completion callback is an interface used to systematically inform subscribers about a
 * VC task's completion status.
 *
 */
public interface VcTaskCompletionCallback {
   /**
    * Gets the profile entry for the action.
    * 
    * @return
    */
   ProfileEntry getProfileEntry();

   /**
    * Receives callback from the VC task to complete necessary cleanup
    * 
    * @param taskStatus : status of the VC task
    * @param result : result of the VC task
    */
   void invoke(VcTaskStatus taskStatus, Object result);

   /**
    * Retrieves the action
    *
    * @return the action
    */
   VcAction getAction();
}
