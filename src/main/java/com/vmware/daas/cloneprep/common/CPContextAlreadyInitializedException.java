/*
 * Checked exception for a context that was already initialized, reported as a fatal
 * invalid-configuration fault.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPContextAlreadyInitializedException extends CPException {

   /**
    * Generated Serial version UID
    */
   private static final long serialVersionUID = -6363925182889180199L;

   public CPContextAlreadyInitializedException(String message) {
      super(message);
   }

   /**
    * Same fault type as the other configuration errors.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }
}
