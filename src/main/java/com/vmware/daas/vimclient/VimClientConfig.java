package com.vmware.daas.vimclient;

import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.util.Thumbprint;
import com.vmware.daas.cloneprep.service.ComputePolicy;

import java.math.BigInteger;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Encapsulates VimClient configuration.
 */
public class VimClientConfig {

   private final String mServiceUrl;
   private final String mEncryptedUserName;
   private final String mEncryptedPassword;
   private final boolean mValidateCertificate;
   private final String mCertificateThumbprint;
   private final Thumbprint.Algorithm mCertificateThumbprintAlgo;
   private final String mVapiServiceUrl;
   private final int mTimeout;
   /**
    * These three fields are not final and change through setters, so they are kept out of equals
    * and hashCode.
    */
   private BigInteger featureSet;
   private Set<ComputePolicy> computePolicies;
   private boolean parentsDisabled;
   private static final CPLogger mLog = new CPLogger(VimClientConfig.class);

   /**
    * Constructor.
    *
    * @param serviceUrl VC service Url.
    * @param encryptedUserName Encrypted VC username.
    * @param encryptedPassword Encrypted VC password.
    * @param validateCertificate ignore certificate or not.
    * @param certificateThumbprint certificate thumbprint.
    * @param certificateThumbprintAlgo certificate thumbprint algorithm.
    * @param computePolicies compute policies for this vc.
    * @param featureSet feature set for this vc.
    * @param parentsDisabled normal or flat mode for this vc.
    */
   public VimClientConfig(String serviceUrl, String encryptedUserName,
                          String encryptedPassword, boolean validateCertificate,
                          String certificateThumbprint,
                          Thumbprint.Algorithm certificateThumbprintAlgo,
                          Set<ComputePolicy> computePolicies,
                          BigInteger featureSet, boolean parentsDisabled) {
      // A timeout of -1 marks that no timeout was given. hashCode and sharing treat it like any
      // other value.
      this(serviceUrl, encryptedUserName, encryptedPassword,
           validateCertificate, certificateThumbprint,
           certificateThumbprintAlgo, -1, computePolicies,
           featureSet, parentsDisabled);
   }

   /**
    * Constructor.
    *
    * @param serviceUrl VC service Url.
    * @param encryptedUserName Encrypted VC username.
    * @param encryptedPassword Encrypted VC password.
    * @param validateCertificate ignore certificate or not.
    * @param certificateThumbprint certificate thumbprint.
    * @param certificateThumbprintAlgo certificate thumbprint algorithm.
    * @param timeout the time out value.
    * @param computePolicies compute policies for this vc.
    * @param featureSet feature set for this vc.
    * @param parentsDisabled normal or flat mode for this vc.
    */
   public VimClientConfig(String serviceUrl, String encryptedUserName,
                          String encryptedPassword, boolean validateCertificate,
                          String certificateThumbprint,
                          Thumbprint.Algorithm certificateThumbprintAlgo,
                          int timeout,
                          Set<ComputePolicy> computePolicies,
                          BigInteger featureSet, boolean parentsDisabled) {
      // These checks run only with assertions enabled. Without them, a null URL fails with a
      // NullPointerException at the split below.
      assert StringUtils.isNotEmpty(serviceUrl) : ("VC Service URL should not be null.");
      assert StringUtils.isNotEmpty(encryptedUserName) : (
            "VC encrypted user name should not be null nor empty.");
      assert StringUtils.isNotEmpty(encryptedPassword) : ("VC server encrypted password is null or empty.");
      this.mServiceUrl = serviceUrl;
      this.mEncryptedUserName = encryptedUserName;
      this.mEncryptedPassword = encryptedPassword;
      this.mValidateCertificate = validateCertificate;
      this.mCertificateThumbprint = certificateThumbprint;
      this.mCertificateThumbprintAlgo = certificateThumbprintAlgo;
      this.mTimeout = timeout;
      // String.split takes a regex, but "/sdk" has no special characters, so this cuts at each
      // literal "/sdk" and keeps what comes before the first one. "host/sdk" gives "host", and a
      // URL without "/sdk" is kept whole. A URL that is exactly "/sdk" leaves an empty array, so
      // s[0] throws.
      final String[] s = serviceUrl.split("/sdk");
      mVapiServiceUrl = s[0];
      this.computePolicies = computePolicies;
      this.featureSet = featureSet;
      this.parentsDisabled = parentsDisabled;
   }

   /**
    * Gets the id of this configuration in the format {usernane}@{service-url}.
    *
    * @return The id of this configuration in the format {usernane}@{service-url}.
    */
   public String getId() {
      // The whole string is lowercased, so ids that differ only in case in the URL or the
      // encrypted user name are the same id.
      return (mEncryptedUserName + "@" + mServiceUrl).toLowerCase();
   }

   /**
    * Gets the service url.
    *
    * @return The service url.
    */
   public String getServiceUrl() {
      return mServiceUrl;
   }

   /**
    * Gets the username for authentication.
    *
    * @return the username for authentication.
    */
   public String getUsername() {
      // This returns the encrypted value, the same as getEncryptedUsername.
      return mEncryptedUserName;
   }

   /**
    * Gets the encrypted username for authentication.
    *
    * @return The encrypted username for authentication.
    */
   public String getEncryptedUsername() {
      return mEncryptedUserName;
   }

   /**
    * Gets the encrypted password for authentication.
    *
    * @return The encrypted password for authentication.
    */
   public String getEncryptedPassword() {
      return mEncryptedPassword;
   }

   /**
    * Gets if the certificate should be validated.
    *
    * @return True if the certificate should be validated.
    */
   public boolean getValidateCertificate() {
      return mValidateCertificate;
   }

   /**
    * Gets the certificate thumbprint.
    *
    * @return The certificate thumbprint.
    */
   public String getCertificateThumbprint() {
      return mCertificateThumbprint;
   }

   /**
    * Gets the certificate thumbprint algorithm.
    *
    * @return The certificate thumbprint algorithm.
    */
   public Thumbprint.Algorithm getCertificateThumbprintAlgo() {
      return mCertificateThumbprintAlgo;
   }

   /**
    * Gets the feature set.
    *
    * @return The feature set.
    */
   public BigInteger getFeatureSet() {
      return featureSet;
   }

   public void setFeatureSet(BigInteger featureSet) {
      this.featureSet = featureSet;
   }

   /**
    * Gets the timeout value.
    *
    * @return the timeout value.
    */
   public int getTimeout() {
      return mTimeout;
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object obj) {
      // instanceof is false for null, so a null argument returns false before the cast.
      if (!(obj instanceof VimClientConfig)) {
         return false;
      }

      if (obj == this) {
         return true;
      }

      VimClientConfig vcClient = (VimClientConfig)obj;

      // Identity requires both a case-insensitive id match and equal connection values. Feature
      // set, compute policies and the parents flag never take part, so changing them through the
      // setters does not change equality.
      return getId().equals(vcClient.getId()) && hasSameConfigValues(vcClient);
   }

   /*
    * (non-Javadoc)
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      // Hashing uses a subset of the fields that equals compares and leaves out the password and
      // the mutable fields. This keeps the hash stable while a config sits in a hash-based
      // collection. A null thumbprint or algorithm formats as "null".
      String hashString = String.format("%s|%s|%s|%s|%d|%s|%s", getId(),
                                        mServiceUrl,
                                        mEncryptedUserName,
                                        mValidateCertificate, mTimeout,
                                        mCertificateThumbprint,
                                        mCertificateThumbprintAlgo);
      return hashString.hashCode();
   }

   /**
    * Determines whether this config is equivalent to a passed config.
    *
    * @param config The config to compare.
    * @return True if the configs are equivalent.
    */
   public boolean canVcConnectionBeShared(VimClientConfig config) {
      // Sharing ignores the feature set, compute policies and parents flag. Configs that differ
      // only in those values can share one connection.
      return hasSameConfigValues(config);
   }

   /**
    * Determines if this config has the same values of a passed config.
    *
    * @param config The config to use to compare.
    * @return True if all the properties have the same values.
    */
   private boolean hasSameConfigValues(VimClientConfig config) {
      // The URL is compared ignoring case, but the user name and password are compared exactly.
      // The thumbprint is compared null-safely, so two null thumbprints match. The algorithm enum
      // is compared by reference.
      boolean result =
         mServiceUrl.equalsIgnoreCase(config.getServiceUrl()) && mEncryptedUserName
               .equals(config.getEncryptedUsername())
         && mEncryptedPassword.equals(config.getEncryptedPassword())
         && mValidateCertificate == config.getValidateCertificate() && StringUtils
               .equals(mCertificateThumbprint, config.getCertificateThumbprint())
         && mCertificateThumbprintAlgo == config.getCertificateThumbprintAlgo() && mTimeout == config
               .getTimeout();

      return result;
   }

   /**
    * Gets the VAPI service url.
    *
    * @return The service url.
    */
   public String getVapiServiceUrl() {
      return mVapiServiceUrl;
   }

   /**
    * Gets the default compute policies.
    *
    * @return The default compute policies.
    */
   public Set<ComputePolicy> getComputePolicies() {
      return computePolicies;
   }

   /**
    * Set the compute policies.
    *
    * @param computePolicies The compute policies.
    */
   public void setComputePolicies(Set<ComputePolicy> computePolicies) {
      this.computePolicies = computePolicies;
   }

   public boolean isParentsDisabled() {
      return parentsDisabled;
   }

   public void setParentsDisabled(boolean parentsDisabled) {
      this.parentsDisabled = parentsDisabled;
   }

}
