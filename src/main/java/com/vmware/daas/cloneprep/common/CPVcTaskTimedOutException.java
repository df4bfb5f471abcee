package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.service.Fault;

/**
 * Timed out while waiting for a task to complete.
 */
public class CPVcTaskTimedOutException extends CPVcException {
   private static final long serialVersionUID = -8078992010313524575L;

   /**
    * Initializes a new instance of the class.
    *
    * @param taskMoRef
    *           Id of the operation that timed out.
    * @param timeout
    *           Timeout given for the operation
    * @param serviceUrl
    *           The service url.
    * @param userName
    *           VC username.
    */
   public CPVcTaskTimedOutException(
         final String taskMoRef,
         final TimeSpan timeout,
         final String serviceUrl,
         final String userName) {
      // The message embeds the task reference, e.g. "Task task-12 timed out.". A null reference
      // prints as "null".
      super("Task " + taskMoRef + " timed out.", serviceUrl, userName);

      this.taskMoRef = taskMoRef;
      // Only the value of getMinutes is kept, not the TimeSpan itself. timeout must not be null.
      this.timeoutInMinutes = timeout.getMinutes();
   }

   public String getTaskMoRef() {
      return taskMoRef;
   }

   public void setTaskMoRef(final String value) {
      taskMoRef = value;
   }

   public int getTimeoutInMinutes() {
      return timeoutInMinutes;
   }

   public void setTimeoutInMinutes(final int value) {
      timeoutInMinutes = value;
   }

   /**
    * Task timeouts are reported as retryable, unlike the fatal default of CPVcException.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_RETRYABLE;
   }

   private String taskMoRef;
   private int timeoutInMinutes;
}
