package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.cloneprep.common.util.Thumbprint;

/**
 * A holder to hold certificate details for a particular host.
 */
public class CertificateInfo {
   /**
    * The flag to choose whether a particular certificate is to be verified
    * or not.
    */
   private boolean  validateCertificate;

   /**
    * The thumbprint generated using the thumbprint algorithm for the
    * particular certificate
    */
   private String   certificateThumbprint;

   /**
    * The algorithm in which the thumbprint has to be generated and verified
    */
   private Thumbprint.Algorithm certificateThumbprintAlgo;

   /**
    * Constructor to initialize the certificate details to be verified
    */
   public CertificateInfo(boolean validateCertificate,
                          String certificateThumbprint,
                          Thumbprint.Algorithm certificateThumbprintAlgo) {
      // No values are checked here. A null thumbprint with validation on makes every handshake
      // fail, and a null algorithm falls back to SHA_1.
      this.validateCertificate = validateCertificate;
      this.certificateThumbprint = certificateThumbprint;
      this.certificateThumbprintAlgo = certificateThumbprintAlgo;
   }

   /**
    * Method that gets a value to mark whether a particular certificate is to be
    * verified or not
    *
    * @return true, if the certificate is to be verified and false otherwise
    */
   public boolean validateCertificate() {
      // False makes CPTrustManager accept any server chain for this host without comparing
      // thumbprints.
      return validateCertificate;
   }

   /**
    * Method that returns the certificate thumbprint
    *
    * @return certificate thumbprint
    */
   public String getCertificateThumbprint() {
      return certificateThumbprint;
   }

   /**
    * Method that returns the algorithm used when generating the certificate
    * thumbprint
    *
    * @return algorithm used when generating the certificate thumbprint
    */
   public Thumbprint.Algorithm getCertificateThumbprintAlgo() {
      return certificateThumbprintAlgo;
   }
}
