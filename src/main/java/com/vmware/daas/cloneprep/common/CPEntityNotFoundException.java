package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * CPEntityNotFoundException - exception thrown when an entity is not found
 */
public class CPEntityNotFoundException extends CPException {

   /**
    * Generated serial version UID
    */
   private static final long serialVersionUID = -8732601642603421137L;

   public CPEntityNotFoundException(String message) {
      super(message);
   }

   @Override
   public Fault.FaultType getFaultType() {
      // A missing entity is reported as a fatal invalid-configuration fault.
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }

}
