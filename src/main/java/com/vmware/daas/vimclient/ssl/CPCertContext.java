package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.cloneprep.common.util.Thumbprint;

import java.security.cert.X509Certificate;

/**
 * The context for an SSL certificate negotiation.
 * This is a thread-local method of communicating certificate information
 * to this (SSLSocketFactory + TrustManager) framework.
 */
public class CPCertContext {

   //Init with ThreadLocal variable
   private static ThreadLocal<CPCertContext> instance =
         new ThreadLocal<CPCertContext>() {

            // Each thread gets its own empty context on first use and again after
            // removeThreadLocal().
            @Override
            protected CPCertContext initialValue() {
               return new CPCertContext();
            }
         };

   /**
    * Discards this thread's context, so the next getThreadLocal() on it returns a new empty one
    * and any recorded host, port or mismatch details are lost.
    */
   public static void removeThreadLocal() {
      instance.remove();
   }

   public static CPCertContext getThreadLocal() {
      return instance.get();
   }

   /**
    * These three fields are set by CPTrustManager when a thumbprint mismatches, so the caller can
    * inspect the rejected certificate.
    */
   private String serverCertificateThumbprint; // the thumbprint for the server certificate
   private Thumbprint.Algorithm thumbprintAlgorithm; // the thumbprint algorithm for the server certificate
   private String hostname; // hostname the client is trying to connect to
   private int port; // port number the client is trying to connect to
   private X509Certificate certificate; // server certificate

   public String getServerCertificateTP() {
      return serverCertificateThumbprint;
   }

   public void setServerCertificateTP(String serverCertificateThumbprint) {
      this.serverCertificateThumbprint = serverCertificateThumbprint;
   }

   public Thumbprint.Algorithm getThumbprintAlgorithm() {
      return thumbprintAlgorithm;
   }

   public void setThumbprintAlgorithm(Thumbprint.Algorithm thumbprintAlgorithm) {
      this.thumbprintAlgorithm = thumbprintAlgorithm;
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostName(String hostName) {
      this.hostname = hostName;
   }

   public int getPort() {
      return port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   public X509Certificate getCertificate() {
      return certificate;
   }

   public void setCertificate(X509Certificate serverCertificate) {
      this.certificate = serverCertificate;
   }
}
