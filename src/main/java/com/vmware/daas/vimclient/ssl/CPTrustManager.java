/*
 * Checks a server's TLS certificate by comparing the thumbprint of the first certificate in its
 * chain with the trusted thumbprint that InMemoryThumbprintManager holds for the host and port.
 * The host and port come from the thread-local CPCertContext, which
 * CPSSLSocketFactory.createSocket fills in on the same thread before the handshake calls
 * checkServerTrusted. When the check passes, the thread-local context is cleared. When the
 * thumbprints differ, the context is left in place and holds the server's thumbprint, certificate
 * and algorithm, so the caller can read them after the handshake fails.
 */
package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Thumbprint;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * CPTrustManager validates server certificates based on thumbprints. It
 * compares the thumbprint of the server certificate with the thumbprint
 * stored for the host and port being contacted.
 *
 * On a mismatch the TrustManager stores information about the challenged
 * certificate in the {@link CPCertContext} so that the caller can choose to
 * take some action on the certificate. The TrustManager does not validate the
 * certificate's hostname with the host that is being contacted.
 */
public class CPTrustManager implements X509TrustManager {

   private static final CPLogger log = new CPLogger(CPTrustManager.class);
   /**
    * A zero-length array cannot be changed, so one shared instance is returned on every call.
    */
   private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[] {};

   private final InMemoryThumbprintManager tpManager;

   public CPTrustManager(InMemoryThumbprintManager thumbprintManager) {
      tpManager = thumbprintManager;
   }

   @Override
   public void checkClientTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      // Client certificate checks are not supported; any call throws instead of accepting or
      // rejecting.
      throw new UnsupportedOperationException("checkClientTrusted(X509Certificate[], String)");
   }

   @Override
   public void checkServerTrusted(X509Certificate[] chain, String authType)
         throws CertificateException {
      boolean isValid = false;
      // If no socket was created on this thread, getThreadLocal makes a fresh context with a null
      // hostname and port 0, and the lookup below then normally finds no entry.
      CPCertContext certContext = CPCertContext.getThreadLocal();

      try {
         CertificateInfo certInfo = tpManager.getTrustedThumbprint(
               certContext.getHostname(),
               certContext.getPort());

         // A host and port with no stored entry are always rejected.
         if(certInfo == null) {
            throw new CertificateException("Certificate info not set");
         } else if(!certInfo.validateCertificate()) {
            // A stored entry whose validateCertificate flag is false lets the chain pass without
            // any thumbprint comparison.
            isValid = true; // no certificate validation, skip
            if (log.isTraceEnabled()) {
               log.trace("Skipping certificate validation for "
                     + certContext.getHostname() + ":" + certContext.getPort());
            }

         } else {

            if (chain == null || chain.length == 0) {
               log.error("Empty certificate chain for "
                     + certContext.getHostname() + ":" + certContext.getPort());
               throw new CertificateException("Missing cert chain");
            }

            // Only the leaf certificate is compared; the rest of the chain is not examined.
            X509Certificate serverCert = chain[0];
            Thumbprint.Algorithm thumbprintAlgo = getCertificateThumbprintAlgo(certInfo);
            if (log.isTraceEnabled()) {
               log.trace("Algorithm - " + thumbprintAlgo.digest + "used for generating thumbprint.");
            }
            String serverCertThumbprint = SslUtil.generateThumbprint(
                                                                     serverCert,
                                                                     thumbprintAlgo,
                                                                     null)
                  .getThumbprint();
            if(certInfo.getCertificateThumbprint() == null) {
               throw new CertificateException("Certificate thumbprint not set");
            }

            // The comparison ignores case, so two thumbprints that differ only in letter case
            // still match.
            if(!certInfo.getCertificateThumbprint().equalsIgnoreCase(serverCertThumbprint)) {
               log.error("Stored cert thumbprint "
                     + certInfo.getCertificateThumbprint()
                     + " mismatches server cert thumbprint " + serverCertThumbprint);
               // These values stay in the context after the exception, because the finally block
               // keeps the context whenever isValid is false.
               certContext.setServerCertificateTP(serverCertThumbprint);
               certContext.setCertificate(serverCert);
               certContext.setThumbprintAlgorithm(thumbprintAlgo);

               throw new CertificateException("Mismatched certificate");
            }
            isValid = true;
            if (log.isTraceEnabled()) {
               log.trace("Certificate thumbprint matched for "
                     + certContext.getHostname() + ":" + certContext.getPort());
            }
         }
      } finally {
         // A failed or thrown check leaves the context for the caller to read; only success
         // removes it.
         if (isValid) {
            CPCertContext.removeThreadLocal();
         }
      }
   }

   private Thumbprint.Algorithm getCertificateThumbprintAlgo(CertificateInfo certInfo) {
      Thumbprint.Algorithm certificateThumbprintAlgo = certInfo.getCertificateThumbprintAlgo();
      // A stored entry with no algorithm is checked with SHA_1.
      return (null != certificateThumbprintAlgo ? certificateThumbprintAlgo : Thumbprint.Algorithm.SHA_1);
   }

   @Override
   public X509Certificate[] getAcceptedIssuers() {
      return ACCEPTED_ISSUERS;
   }

}
