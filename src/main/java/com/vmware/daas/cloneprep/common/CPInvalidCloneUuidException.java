package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPInvalidCloneUuidException extends CPException {

   /**
    * Generated Serial version UID
    */
   private static final long serialVersionUID = -7657735019657453079L;

   /**
    * Create an new instance of CPInvalidCloneUuidException
    *
    * @param message CPException message
    */
   public CPInvalidCloneUuidException(String message) {
      super(message);
   }

   @Override
   public Fault.FaultType getFaultType() {
      // An invalid clone UUID is reported as a fatal invalid-configuration fault.
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }

}
