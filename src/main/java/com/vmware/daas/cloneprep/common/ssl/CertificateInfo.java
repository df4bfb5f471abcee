package com.vmware.daas.cloneprep.common.ssl;

import com.vmware.daas.cloneprep.common.util.Thumbprint;

/**
 * {@link CertificateInfo} is used to store certificate related information.
 */
public class CertificateInfo {

    /**
     * When false, CPTrustManager accepts the connection without comparing thumbprints.
     */
    private boolean validateCertificate;
    /**
     * Must be non-null when validation is on, or the server certificate is rejected.
     */
    private String certificateThumbprint;
    /**
     * May be null, in which case CPTrustManager computes the server thumbprint with SHA_1.
     */
    private Thumbprint.Algorithm certificateThumbprintAlgo;

    /**
     * Constructor for setting certificate related parameters.
     *
     * @param validateCertificate is the certificate to be validated
     * @param certificateThumbprint is the certificate thumbprint string
     * @param certificateThumbprintAlgo is the algorithm used for generating
     *            certificate thumbprint
     */
    public CertificateInfo(boolean validateCertificate, String certificateThumbprint,
            Thumbprint.Algorithm certificateThumbprintAlgo) {
        this.validateCertificate = validateCertificate;
        this.certificateThumbprint = certificateThumbprint;
        this.certificateThumbprintAlgo = certificateThumbprintAlgo;
    }

    /**
     * Method for the getting the value to validate certificate or not
     *
     * @return true if need to validate certificate else false
     */
    public boolean validateCertificate() {
        return this.validateCertificate;
    }

    /**
     * Method for the getting the certificate thumbprint
     *
     * @return Certificate Thumbprint string
     */
    public String getCertificateThumbprint() {
        return this.certificateThumbprint;
    }

    /**
     * Method for the getting Certificate Thumbprint Algo
     *
     * @return Certificate Thumbprint algorithm
     */
    public Thumbprint.Algorithm getCertificateThumbprintAlgo() {
        return this.certificateThumbprintAlgo;
    }
}
