/*
 * Decides server trust by comparing the thumbprint of the server's leaf certificate with the
 * CertificateInfo stored in InMemoryThumbprintManager. The lookup uses the host and port that
 * CPSSLSocketFactory placed in the thread's CPCertContext. Entries with validation turned off are
 * accepted without examining the chain. On success the thread's context is removed; on a mismatch
 * it is kept, holding the server's thumbprint.
 */
package com.vmware.daas.cloneprep.common.ssl;

import com.vmware.daas.cloneprep.common.util.SslUtil;
import com.vmware.daas.cloneprep.common.util.Thumbprint;
import com.vmware.vdi.logger.Logger;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CPTrustManager implements X509TrustManager {

    private static final Logger log = Logger.getLogger(CPTrustManager.class);

    /**
     * Shared empty array: no issuers are advertised, because trust rests on thumbprints rather
     * than on a list of certificate authorities.
     */
    private static final X509Certificate[] ACCEPTED_ISSUERS = new X509Certificate[0];

    private final InMemoryThumbprintManager tpManager;

    public CPTrustManager(final InMemoryThumbprintManager thumbprintManager) {
        this.tpManager = thumbprintManager;
    }

    /*
     * Called on server side only
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        // This manager serves client connections only, so the client-check callback always throws.
        throw new UnsupportedOperationException("checkClientTrusted(X509Certificate[], String)");
    }

    /*
     * Called on client side only.
     *
     * Checks the server certificate against the thumbprint stored for the
     * host and port of the current connection.
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Set to true only when the certificate is accepted; every thrown path leaves it false, so
        // the finally block keeps the context.
        boolean isValid = false;
        final CPCertContext certContext = CPCertContext.getThreadLocal();
        try {
            // The key is the host and port recorded by CPSSLSocketFactory.createSocket; if no
            // entry exists for that pair, the handshake fails with "Certificate info not set".
            final CertificateInfo certInfo = tpManager.getTrustedThumbprint(certContext.getHostname(), certContext.getPort());
            if (certInfo == null) {
                throw new CertificateException("Certificate info not set");
            } else if (!certInfo.validateCertificate()) {
                isValid = true;
                if (log.isTraceEnabled()) {
                    log.trace("Skipping certificate validation for " + certContext.getHostname() + ":"
                            + certContext.getPort());
                }
            } else {
                if (chain == null || chain.length == 0) {
                    log.error("Empty certificate chain for " + certContext.getHostname() + ":" + certContext.getPort());
                    throw new CertificateException("Missing cert chain");
                }
                // Only the first certificate in the chain, the server's own, is hashed; the rest
                // of the chain is not inspected.
                final X509Certificate serverCert = chain[0];
                final Thumbprint.Algorithm thumbprintAlgo = getCertificateThumbprintAlgo(certInfo);
                if (log.isTraceEnabled()) {
                	log.trace("Algorithm - " + thumbprintAlgo.digest + "used for generating thumbprint.");
                }
                final String serverCertThumbprint = SslUtil.generateThumbprint(serverCert, thumbprintAlgo, null).getThumbprint();
                if (certInfo.getCertificateThumbprint() == null) {
                    throw new CertificateException("Certificate thumbprint not set");
                } else if (!certInfo.getCertificateThumbprint().equalsIgnoreCase(serverCertThumbprint)) {
                    log.error("Stored cert thumbprint " + certInfo.getCertificateThumbprint()
                            + " mismatches server cert thumbprint " + serverCertThumbprint);
                    // The computed thumbprint is stored in the context, which the finally block
                    // leaves in place, so it stays readable through getThreadLocal on this thread
                    // after the exception.
                    certContext.setServerCertificateTP(serverCertThumbprint);
                    throw new CertificateException("Mismatched certificate");
                } else {
                    isValid = true;
                    if (log.isTraceEnabled()) {
                        log.trace("Certificate thumbprint matched for " + certContext.getHostname() + ":"
                                + certContext.getPort());
                    }
                }
            }
        } finally {
            // Because the context is removed only on success, a failed check leaves it in place:
            // the next createSocket overwrites host and port, but a recorded thumbprint stays
            // until the context is removed.
            if (isValid) {
                CPCertContext.removeThreadLocal();
            }
        }
    }
    
    /**
     * Falls back to SHA_1 when the stored entry names no algorithm, so entries created with a null
     * algorithm are still hashed and compared.
     */
    private Thumbprint.Algorithm getCertificateThumbprintAlgo(CertificateInfo certInfo) {
        final Thumbprint.Algorithm certificateThumbprintAlgo = certInfo.getCertificateThumbprintAlgo();
        return (null != certificateThumbprintAlgo) ? certificateThumbprintAlgo : Thumbprint.Algorithm.SHA_1;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return ACCEPTED_ISSUERS;
    }
}
