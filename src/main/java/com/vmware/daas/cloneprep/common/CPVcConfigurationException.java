/*
 * Reports a vCenter configuration problem together with the service URL, user name and cause; the
 * shorter constructor supplies a generic default message.
 */
package com.vmware.daas.cloneprep.common;

public class CPVcConfigurationException extends CPVcException {

   private static final long serialVersionUID = -3041349745702668390L;

   private static final String DEFAULT_EXCEPTION_MESSAGE =
      "VC Configuration issue.";

   public CPVcConfigurationException(String serviceUrl, String userName,
      Throwable cause)
   {
      this(DEFAULT_EXCEPTION_MESSAGE, serviceUrl, userName, cause);
   }

   public CPVcConfigurationException(String message, String serviceUrl,
         String userName, Throwable cause)
   {
      super(message, serviceUrl, userName, cause);
   }

}
