/*
 * Reports a vCenter connection rejected over its certificate; the only listed reason is a
 * thumbprint mismatch. It keeps the host, the two thumbprints and, optionally, the certificate and
 * hash algorithm, so callers can display or compare them. Unlike its connection-failure parent,
 * which is retryable, it is classified as a fatal fault.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.common.util.Thumbprint;
import com.vmware.daas.cloneprep.service.Fault;

import java.security.cert.X509Certificate;

public class CPVcInvalidCertificateException extends CPVcConnectionException {

   private static final long serialVersionUID = 3262783045736952156L;

   /**
    * Reason for the invalid certificate
    */
   public enum Reason {
      MismatchedThumbprint
   }

   /**
    * Serves as the message source in the first constructor and is also read in toString.
    */
   private final Reason reason;
   private String host;
   private X509Certificate certificate;
   private String certificateThumbprint;
   private String certificateThumbprintFromServer;
   private Thumbprint.Algorithm thumbprintAlgorithm;

   /**
    * Uses the reason's name as the message and leaves cause, certificate and algorithm null;
    * reason must be non-null because its toString is called here.
    */
   public CPVcInvalidCertificateException(String serviceUrl, String userName, Reason reason,
            String host, String certificateThumbprint, String certificateThumbprintFromServer) {
      super(reason.toString(), serviceUrl, userName);
      this.reason = reason;
      this.host = host;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintFromServer = certificateThumbprintFromServer;
   }

   public CPVcInvalidCertificateException(String message, String serviceUrl, String userName, Throwable cause,
            Reason reason, String host, String certificateThumbprint, String certificateThumbprintFromServer) {
      // Delegates with no certificate or algorithm, so those two getters return null.
      this(message, serviceUrl, userName, cause, reason, host, certificateThumbprint,
            certificateThumbprintFromServer, null, null);
   }

   public CPVcInvalidCertificateException(String message, String serviceUrl, String userName, Throwable cause,
            Reason reason, String host, String certificateThumbprint, String certificateThumbprintFromServer,
            X509Certificate certificate, Thumbprint.Algorithm thumbprintAlgorithm) {
      super(message, serviceUrl, userName, cause);
      this.reason = reason;
      this.host = host;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintFromServer = certificateThumbprintFromServer;
      this.certificate = certificate;
      this.thumbprintAlgorithm = thumbprintAlgorithm;
   }

   public Reason getInvalidCertificateReason() {
      return this.reason;
   }

   public String getHost() {
      return this.host;
   }

   public String getCertificateThumbprint() {
      return this.certificateThumbprint;
   }

   public String getCertificateThumbprintFromServer() {
      return this.certificateThumbprintFromServer;
   }

   public X509Certificate getCertificate() {
      return this.certificate;
   }

   public Thumbprint.Algorithm getThumbprintAlgorithm() {
      return this.thumbprintAlgorithm;
   }

   @Override
   public String toString() {
      // Extends the parent's connection-failure text with the reason, host and both thumbprints;
      // the certificate and algorithm are not included.
      return super.toString() + ", reason:" + this.reason.toString() + ", host:" + this.host
            + ", certificate thumbprint:" + this.certificateThumbprint + ", server certificate thumbprint:"
            + this.certificateThumbprintFromServer;
   }

   @Override
   public Fault.FaultType getFaultType() {
      // Replaces the inherited retryable classification with a fatal one.
      return Fault.FaultType.VC_FAULT_FATAL;
   }
}
