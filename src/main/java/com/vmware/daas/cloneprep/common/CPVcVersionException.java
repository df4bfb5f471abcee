/*
 * Reports an incompatible vCenter version for a given URL and user; the short constructor supplies
 * a default message, and the inherited fault type is fatal.
 */
package com.vmware.daas.cloneprep.common;

public class CPVcVersionException extends CPVcException {

   private static final long serialVersionUID = 1906376918382091338L;

   private static final String DEFAULT_EXCEPTION_MESSAGE =
      "Incompatible VC version.";

   public CPVcVersionException(String serviceUrl, String userName) {
      this(DEFAULT_EXCEPTION_MESSAGE, serviceUrl, userName);
   }

   public CPVcVersionException(String message, String serviceUrl,
         String userName)
   {
      super(message, serviceUrl, userName);
   }

}
