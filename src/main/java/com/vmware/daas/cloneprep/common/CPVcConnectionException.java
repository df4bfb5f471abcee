/*
 * Marks a failed vCenter connection, keeping the URL and user from its parent, and classifies it
 * as retryable instead of the parent's fatal default.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVcConnectionException extends CPVcException {

   private static final long serialVersionUID = 8913865431361269236L;

   public CPVcConnectionException(String message, String serviceUrl, String userName) {
      super(message, serviceUrl, userName);
   }

   public CPVcConnectionException(String message, String serviceUrl, String userName, Throwable cause) {
      super(message, serviceUrl, userName, cause);
   }

   @Override
   public String toString() {

      // Prefixes the parent's text, which holds the message, URL and user, so connection failures
      // stand out in logs.
      return String.format("VC Connection failure: %s", super.toString());
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_RETRYABLE;
   }

}
