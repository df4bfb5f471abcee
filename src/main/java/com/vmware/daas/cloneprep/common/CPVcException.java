/*
 * Base exception for vCenter failures that records the service URL and user name along with the
 * message and an optional cause. Subclasses may override the fault type, which is fatal unless
 * overridden.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVcException extends CPException {

   private static final long serialVersionUID = -7170855747692324671L;

   private final String serviceUrl;
   private final String userName;

   public String getServiceUrl() {
      return serviceUrl;
   }

   public String getUserName() {
      return userName;
   }

   public CPVcException(String message, String serviceUrl, String userName) {
      super(message);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   public CPVcException(String message, String serviceUrl, String userName, Throwable cause) {
      super(message, cause);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   @Override
   public String toString() {
      // Appends the URL and user name directly after the message text; a null value prints as the
      // text null.
      String result = this.getMessage() + String.format("VC URL: %s, Username: %s.", this.serviceUrl, this.userName);

      return result;
   }

   /*
    * Default Fault type for CPVcException is FatalFault.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }
}
