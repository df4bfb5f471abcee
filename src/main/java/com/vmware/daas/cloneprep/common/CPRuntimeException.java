/*
 * Unchecked exception whose four constructors pass message and cause straight to RuntimeException;
 * every instance reports the same fatal fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPRuntimeException extends RuntimeException {
   private static final long serialVersionUID = 7514382093427621937L;

   public CPRuntimeException() {
      super();
   }

   public CPRuntimeException(String message) {
      super(message);
   }

   public CPRuntimeException(String message, Throwable cause) {
      super(message, cause);
   }

   public CPRuntimeException(Throwable cause) {
      super(cause);
   }

   /**
    * Always UNKNOWN_FAULT_FATAL, whatever message or cause the exception was built with.
    */
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.UNKNOWN_FAULT_FATAL;
   }
}
