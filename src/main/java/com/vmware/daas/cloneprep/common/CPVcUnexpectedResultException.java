/*
 * Reports an unexpected vCenter result; CPVcException stores the URL and user name and classifies
 * the failure as VC_FAULT_FATAL.
 */
package com.vmware.daas.cloneprep.common;

public class CPVcUnexpectedResultException extends CPVcException {

   private static final long serialVersionUID = 7649212037611452416L;

   public CPVcUnexpectedResultException(
         final String message,
         final String serviceUrl,
         final String userName) {
      super(message, serviceUrl, userName);
   }
}
