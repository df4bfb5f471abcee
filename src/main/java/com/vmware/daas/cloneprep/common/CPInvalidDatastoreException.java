/*
 * Checked CPException for an invalid datastore, always reported as a fatal invalid-configuration
 * fault.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPInvalidDatastoreException extends CPException {

   /**
    * Generated Serial version UID
    */
   private static final long serialVersionUID = -8158816618587404990L;

   /**
    * Keeps only a message, with no cause.
    */
   public CPInvalidDatastoreException(String message) {
      super(message);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }
}
