package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * Wraps a CPRuntimeException as a checked exception,
 * reporting the fault type of the wrapped exception.
 */
public class CPCheckedRuntimeException extends CPException {

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = -3604594349611403999L;

   /**
    * Must be non-null, since getFaultType delegates to it; it is also passed on as the cause.
    */
   CPRuntimeException runtimeEx;

   /**
    * Create an instance of CPCheckedRuntimeException
    *
    * @param msg          CPException message
    * @param runtimeEx    runtime exception being wrapped
    */
   public CPCheckedRuntimeException(String msg, CPRuntimeException runtimeEx) {
      super(msg, runtimeEx);
      this.runtimeEx = runtimeEx;
   }

   @Override
   public Fault.FaultType getFaultType() {
      // Reports the wrapped exception's fault type, not one of its own.
      return runtimeEx.getFaultType();
   }
}
