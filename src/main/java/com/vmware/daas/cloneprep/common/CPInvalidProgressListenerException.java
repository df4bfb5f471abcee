/*
 * Reports a progress listener that cannot be used. Its four constructors pass message and cause
 * straight to CPException, and every instance maps to the INVAlID_CONFIGURATION_FATAL fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPInvalidProgressListenerException extends CPException {

   private static final long serialVersionUID = 4438590505756134860L;

   public CPInvalidProgressListenerException() {
      super();
   }

   public CPInvalidProgressListenerException(final String message) {
      super(message);
   }

   public CPInvalidProgressListenerException(
         final String message,
         final Throwable cause) {
      super(message, cause);
   }

   public CPInvalidProgressListenerException(final Throwable cause) {
      super(cause);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }
}
