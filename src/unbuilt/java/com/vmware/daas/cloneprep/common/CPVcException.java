package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

/**
 * An exception that contains a message that is suitable for display to the user.
 */
public class CPVcException extends CPException {

   /**
    * Gets the service url.
    *
    * @return The service url.
    */
   public String getServiceUrl() {
      return serviceUrl;
   }

   /**
    * Gets the username.
    *
    * @return The username
    */
   public String getUserName() {
      return userName;
   }

   public CPVcException(
         final String message,
         final String serviceUrl,
         final String userName) {
      super(message);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   public CPVcException(
         final String message,
         final String serviceUrl,
         final String userName,
         final Throwable cause) {
      super(message, cause);
      this.serviceUrl = serviceUrl;
      this.userName = userName;
   }

   @Override
   public String toString() {
      // Builds the text from the message plus URL and user name; the base toString with the class
      // name is not used.
      final String result = getMessage()
            + String.format("VC URL: %s, Username: %s.", serviceUrl, userName);
      return result;
   }

   /**
    * Fatal by default. CPVcTaskTimedOutException overrides this to retryable.
    */
   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }

   private static final long serialVersionUID = -7170855747692324671L;

   /**
    * Both constructors set these fields. They may be null and then print as "null" in toString.
    */
   private final String serviceUrl;
   private final String userName;
}
