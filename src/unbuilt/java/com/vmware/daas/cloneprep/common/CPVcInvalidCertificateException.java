/*
 * Reports a vCenter certificate check that failed. It records the host involved, the expected
 * thumbprint, the thumbprint the server presented and a Reason, and passes the URL and user name
 * to the connection exception it extends. toString appends all four certificate fields after the
 * inherited text, and the fault type is VC_FAULT_FATAL.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVcInvalidCertificateException extends CPVcConnectionException {

   private static final long serialVersionUID = 3262783045736952156L;

   /**
    * Describes the reason why an certificate is invalid
    */
   public static enum Reason {
      MismatchedThumbprint
   }

   public CPVcInvalidCertificateException(
         final String serviceUrl,
         final String userName,
         final Reason reason,
         final String host,
         final String certificateThumbprint,
         final String certificateThumbprintFromServer) {
      // Without an explicit message, the reason's name becomes the message, for example
      // "MismatchedThumbprint". Because toString is called on reason here, a null reason throws
      // NullPointerException.
      super(reason.toString(), serviceUrl, userName);
      this.reason = reason;
      this.host = host;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintFromServer = certificateThumbprintFromServer;
   }

   public CPVcInvalidCertificateException(
         final String message,
         final String serviceUrl,
         final String userName,
         final Throwable cause,
         final Reason reason,
         final String host,
         final String certificateThumbprint,
         final String certificateThumbprintFromServer) {
      // This form keeps the caller's message and cause and stores the reason exactly as given.
      super(message, serviceUrl, userName, cause);
      this.reason = reason;
      this.host = host;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintFromServer = certificateThumbprintFromServer;
   }

   /**
    * Returns the reason why an SSL certificate validation failed.
    */
   public Reason getInvalidCertificateReason() {
      return reason;
   }

   public String getHost() {
      return host;
   }

   public String getCertificateThumbprint() {
      return certificateThumbprint;
   }

   public String getCertificateThumbprintFromServer() {
      return certificateThumbprintFromServer;
   }

   @Override
   public String toString() {
      // The reason must be non-null here, since toString is called on it. The appended labels have
      // no space after the colon, for example ", reason:MismatchedThumbprint, host:".
      return super.toString() + ", reason:" + reason.toString() +
            ", host:" + host + ", certificate thumbprint:" + certificateThumbprint +
            ", server certificate thumbprint:" + certificateThumbprintFromServer;
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }

   /**
    * Only reason is final; the host and thumbprint fields are assigned only in the constructors.
    */
   private final Reason reason;

   private String host;
   private String certificateThumbprint;
   private String certificateThumbprintFromServer;
}
