/*
 * Wraps the standard JCA, JCE, JAAS and JSSE factory lookups so that each object created can be
 * logged with the requested name, the resolved algorithm and the provider that served it. A static
 * initializer sets the FIPS flag once, at class load, by scanning the installed providers for
 * BCFIPS. That flag chooses which Bouncy Castle provider class and name are handed out, and
 * whether a lookup is logged at debug with a captured call stack or at trace. Every factory method
 * calls getInstance first and only then, if doLogging allows it, builds the log line through
 * doLog, so a failed lookup throws and logs nothing.
 */
package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPLogger;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Policy;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertStoreParameters;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.ExemptionMechanism;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.login.Configuration;

/* Helper class providing static methods to load/instantiate classes from Java
 * Crypto Architecture (JCA). When logging is switched on to trace level, a log
 * statement indicating parameters and provider is written. For FIPS enabled VM,
 * when caller is not from the exempt list, stack dump is provided at debug
 * level.
 */
public class JCA {

  private static final CPLogger log = new CPLogger(JCA.class);

  // Providers.
  private static final String PROV_BCFIPS = "BCFIPS";
  /**
   * Printed by doLog when the object reports no provider.
   */
  private static final String PROV_UNKNOWN = "UNKNOWN";

  /**
   * These labels open each log line and are matched by callStackExcluded, so renaming one changes
   * which lookups get a stack dump.
   */
  private static final String TYPE_ALGPARGEN = "AlgorithmParameterGenerator";
  private static final String TYPE_ALGPARAMS = "AlgorithmParameters";
  private static final String TYPE_CERTFAC = "CertificateFactory";
  private static final String TYPE_CERTPATHB = "CertPathBuilder";
  private static final String TYPE_CERTPATHV = "CertPathValidator";
  private static final String TYPE_CERTSTORE = "CertStore";
  private static final String TYPE_CIPHER = "Cipher";
  private static final String TYPE_CONFIG = "Configuration";
  private static final String TYPE_EXMECH = "ExemptionMechanism";
  private static final String TYPE_KEYAGREE = "KeyAgreement";
  private static final String TYPE_KEYFAC = "KeyFactory";
  private static final String TYPE_KEYGEN = "KeyGenerator";
  private static final String TYPE_KEYMANFAC = "KeyManagerFactory";
  private static final String TYPE_KEYPAIRGEN = "KeyPairGenerator";
  private static final String TYPE_KEYSTORE = "KeyStore";
  private static final String TYPE_MAC = "Mac";
  private static final String TYPE_DIGEST = "MessageDigest";
  private static final String TYPE_POLICY = "Policy";
  private static final String TYPE_SECKEYFAC = "SecretKeyFactory";
  private static final String TYPE_SECRAND = "SecureRandom";
  private static final String TYPE_SIGN = "Signature";
  private static final String TYPE_SSLCXT = "SSLContext";
  private static final String TYPE_TSTMANFAC = "TrustManagerFactory";

  // Algorithms.
  private static final String ALG_KEYVAULT = "KeyVault";

  // SecureRandom param alternative.
  private static final String SECRAND_SEED = "seed";

  // Exemption from stack dump.
  private static final String BENIGN_HASH = "stringToConfigurationHash";

  // Logging.
  private static final String TAG_CRYPTO = " [crypto]";
  /**
   * Together these build lines such as "! Cipher(AES/GCM/NoPadding -> AES) [crypto] -> SunJCE".
   */
  private static final String TAG_MAP = " -> ";
  private static final String TAG_MARK = "! ";
  private static final String TAG_NOPARAM = "void";

  // ------------------------- static init ------------------------------------

  private static boolean isFips = false;

  static {
    // Runs once per class load, so a BCFIPS provider installed after this class is first used
    // never sets the flag.
    for (Provider p : Security.getProviders()) {
      if (p.getName().equals(PROV_BCFIPS)) {
        isFips = true;
        break;
      }
    }
  }

  // ------------------------- static methods (general) -----------------------

  public static Provider getBouncyCastleProvider()
          throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Loading by class name keeps Bouncy Castle off the compile path; a missing jar surfaces as
    // ClassNotFoundException. Each call builds a new provider object and does not add it to
    // Security.
    if (isFips()) {
      return (Provider) Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider")
              .newInstance();
    } else {
      return (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
              .newInstance();
    }
  }

  /**
   * Returns the name that matches the class chosen by getBouncyCastleProvider for the same flag
   * value.
   */
  public static String getBouncyCastleProviderName() {
    if (isFips()) {
      return PROV_BCFIPS;
    } else {
      return "BC";
    }
  }

  // ------------------------- static methods (application) -------------------

  static class CallStack extends Exception {

    /**
     * The message buffer is kept so toString can add the stack frames to the text that doLog
     * built.
     */
    private StringBuffer sb;

    /**
     * Created inside doLog, so the captured trace starts at doLog and runs through the factory
     * method to the caller that asked for the object.
     */
    CallStack(StringBuffer message) {
      super(message.toString());
      sb = message;
    }

    @Override
    public String toString() {
      // If call stack is benign, just provide its hash. Otherwise print full.
      StackTraceElement[] elems = getStackTrace();
      // If the JVM recorded no frames, the message is returned as built.
      if (elems.length > 0) {
        boolean benign = false;
        for (StackTraceElement elem : elems) {
          // A substring match on any frame's method name marks the whole stack benign, wherever
          // that frame sits.
          if (elem.getMethodName().contains(BENIGN_HASH)) {
            benign = true;
            break;
          }
        }
        // Benign stacks add only a short tag, which keeps repeated debug logs small; other stacks
        // add one tab-indented line per frame.
        if (benign) {
          sb.append(" [").append(BENIGN_HASH).append(']');
        } else {
          sb.append('\n');
          for (StackTraceElement elem : elems) {
            sb.append('\t').append(elem).append('\n');
          }
        }
      }
      return sb.toString();
    }

  };

  /**
   * Even in FIPS mode, these lookups skip the stack dump: anything served by BCFIPS, every Policy
   * and SSLContext lookup, and KeyStore or KeyManagerFactory only when the resolved algorithm is
   * KeyVault. Here alg is the resolved name from the created object and name is the provider name.
   */
  private static boolean callStackExcluded(String type, String alg, String name) {
    return PROV_BCFIPS.equals(name)
            || TYPE_POLICY.equals(type)
            // JSSE classes
            || TYPE_SSLCXT.equals(type)
            || (TYPE_KEYSTORE.equals(type) && ALG_KEYVAULT.equals(alg))
            || (TYPE_KEYMANFAC.equals(type) && ALG_KEYVAULT.equals(alg));
  }

  /**
   * Trace turns on logging for every lookup; under FIPS, debug alone is enough. Callers test this
   * first, so no string is built when logging is off.
   */
  private static boolean doLogging() {
    return log.isTraceEnabled() || (isFips && log.isDebugEnabled());
  }

  /**
   * Used when there is no requested name, as in newSecureRandom(), which prints "void ->
   * algorithm".
   */
  private static void doLog(String type, String alg, Provider prov) {
    doLog(type, null, alg, prov);
  }

  /**
   * Defaults crypto to false; only the Cipher, KeyAgreement, KeyGenerator, Mac and
   * SecretKeyFactory lookups pass true.
   */
  private static void doLog(String type, String param, String alg, Provider prov) {
    doLog(type, param, alg, prov, false);
  }

  private static void doLog(String type, String param, String alg, Provider prov, boolean crypto) {
    String provName = prov != null ? prov.getName() : PROV_UNKNOWN;
    StringBuffer sb = new StringBuffer();
    sb.append(TAG_MARK).append(type).append('(');
    sb.append(param != null ? param : TAG_NOPARAM);
    // The resolved name is shown only when it differs from the request, ignoring case. For
    // example, a request for "sha-256" that resolves to "SHA-256" prints just "(sha-256)", while a
    // null param with alg "SHA1PRNG" prints "(void -> SHA1PRNG)".
    if (alg != null && !alg.equalsIgnoreCase(param)) {
      sb.append(TAG_MAP).append(alg);
    }
    sb.append(')');
    if (crypto) {
      sb.append(TAG_CRYPTO);
    }
    sb.append(TAG_MAP).append(provName);
    // In FIPS mode a non-excluded lookup is logged at debug as a CallStack, so the text carries
    // the caller's frames; every other lookup is logged at trace with the plain message.
    if (isFips && !callStackExcluded(type, alg, provName)) {
      log.debug(new CallStack(sb));
    } else {
      log.trace(sb);
    }
  }

  public static boolean isFips() {
    return isFips;
  }

  public static AlgorithmParameterGenerator newAlgorithmParameterGenerator(String algorithm)
          throws NoSuchAlgorithmException {
    // With no provider given, getInstance takes the first provider in preference order that
    // supports the algorithm; any exception from it propagates before logging.
    AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_ALGPARGEN, algorithm, gen.getAlgorithm(), gen.getProvider());
    }
    return gen;
  }

  public static AlgorithmParameters newAlgorithmParameters(String algorithm)
          throws NoSuchAlgorithmException {
    AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_ALGPARAMS, algorithm, params.getAlgorithm(), params.getProvider());
    }
    return params;
  }

  public static CertificateFactory newCertificateFactory(String type)
          throws CertificateException {
    // Passes null so the lookup follows provider preference order.
    return newCertificateFactory(type, null);
  }

  public static CertificateFactory newCertificateFactory(String type,
                                                         Provider prov) throws CertificateException {
    CertificateFactory cf;
    // An explicit provider is used directly, whether or not it is installed in Security.
    if (prov != null) {
      cf = CertificateFactory.getInstance(type, prov);
    } else {
      cf = CertificateFactory.getInstance(type);
    }
    if (doLogging()) {
      doLog(TYPE_CERTFAC, type, cf.getType(), cf.getProvider());
    }
    return cf;
  }

  public static CertPathBuilder newCertPathBuilder(String algorithm) throws NoSuchAlgorithmException {
    CertPathBuilder b = CertPathBuilder.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_CERTPATHB, algorithm, b.getAlgorithm(), b.getProvider());
    }
    return b;
  }

  public static CertPathValidator newCertPathValidator(String algorithm) throws NoSuchAlgorithmException {
    CertPathValidator v = CertPathValidator.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_CERTPATHV, algorithm, v.getAlgorithm(), v.getProvider());
    }
    return v;
  }

  public static CertStore newCertStore(String type, CertStoreParameters params) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // The parameters go straight to the store; only the type and provider are logged.
    CertStore cs = CertStore.getInstance(type, params);
    if (doLogging()) {
      doLog(TYPE_CERTSTORE, type, cs.getType(), cs.getProvider());
    }
    return cs;
  }

  public static Cipher newCipher(String transformation)
          throws NoSuchAlgorithmException, NoSuchPaddingException {
    Cipher c = Cipher.getInstance(transformation);
    if (doLogging()) {
      // Skip call to c.getParameters() for BCFIPS.
      AlgorithmParameters cap = null;
      Provider provider = c.getProvider();
      if (!PROV_BCFIPS.equals(provider.getName())) {
        cap = c.getParameters();
      }
      // The logged algorithm comes from the cipher's parameters, not from the transformation, so
      // it is null when the cipher has no parameters yet or the provider is BCFIPS; then only the
      // transformation is shown.
      doLog(TYPE_CIPHER, transformation, cap != null ? cap.getAlgorithm() : null,
              provider,
              true);
    }
    return c;
  }

  public static Configuration newConfiguration() {
    // Returns the installed system-wide configuration rather than a new one; with no requested
    // type, the log shows "void -> type".
    Configuration cfg = Configuration.getConfiguration();
    if (doLogging()) {
      doLog(TYPE_CONFIG, null, cfg.getType(), cfg.getProvider());
    }
    return cfg;
  }

  public static Configuration newConfiguration(String type, Configuration.Parameters params)
          throws NoSuchAlgorithmException {
    Configuration cfg = Configuration.getInstance(type, params);
    if (doLogging()) {
      doLog(TYPE_CONFIG, type, cfg.getType(), cfg.getProvider());
    }
    return cfg;
  }

  public static ExemptionMechanism newExemptionMechanism(String algorithm)
          throws NoSuchAlgorithmException {
    ExemptionMechanism em = ExemptionMechanism.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_EXMECH, algorithm, em.getName(), em.getProvider());
    }
    return em;
  }

  public static KeyAgreement newKeyAgreement(String algorithm)
          throws NoSuchAlgorithmException {
    KeyAgreement ka = KeyAgreement.getInstance(algorithm);
    if (doLogging()) {
      // The crypto flag tags the log line with " [crypto]".
      doLog(TYPE_KEYAGREE, algorithm, ka.getAlgorithm(), ka.getProvider(), true);
    }
    return ka;
  }

  public static KeyFactory newKeyFactory(String algorithm) throws NoSuchAlgorithmException {
    KeyFactory kf = KeyFactory.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_KEYFAC, algorithm, kf.getAlgorithm(), kf.getProvider());
    }
    return kf;
  }

  public static KeyGenerator newKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
    KeyGenerator gen = KeyGenerator.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_KEYGEN, algorithm, gen.getAlgorithm(), gen.getProvider(), true);
    }
    return gen;
  }

  public static KeyManagerFactory newKeyManagerFactory()
          throws NoSuchAlgorithmException {
    // The default algorithm comes from the ssl.KeyManagerFactory.algorithm security property.
    return newKeyManagerFactory(KeyManagerFactory.getDefaultAlgorithm());
  }

  public static KeyManagerFactory newKeyManagerFactory(String algorithm)
          throws NoSuchAlgorithmException {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_KEYMANFAC, algorithm, kmf.getAlgorithm(), kmf.getProvider());
    }
    return kmf;
  }

  public static KeyPairGenerator newKeyPairGenerator(String algorithm)
          throws NoSuchAlgorithmException {
    KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_KEYPAIRGEN, algorithm, gen.getAlgorithm(), gen.getProvider());
    }
    return gen;
  }

  public static KeyStore newKeyStore(String type) throws KeyStoreException {
    KeyStore ks = KeyStore.getInstance(type);
    if (doLogging()) {
      // A store whose resolved type is KeyVault is exempt from the FIPS stack dump; any other type
      // is not.
      doLog(TYPE_KEYSTORE, type, ks.getType(), ks.getProvider());
    }
    return ks;
  }

  public static Mac newMac(String algorithm) throws NoSuchAlgorithmException {
    Mac mac = Mac.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_MAC, algorithm, mac.getAlgorithm(), mac.getProvider(), true);
    }
    return mac;
  }

  public static MessageDigest newMessageDigest(String algorithm)
          throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_DIGEST, algorithm, md.getAlgorithm(), md.getProvider());
    }
    return md;
  }

  public static Policy newPolicy() {
    // Returns the installed policy; Policy lookups are always exempt from the FIPS stack dump.
    Policy p = Policy.getPolicy();
    if (doLogging()) {
      doLog(TYPE_POLICY, null, p.getType(), p.getProvider());
    }
    return p;
  }

  public static Policy newPolicy(String type, Policy.Parameters params)
          throws NoSuchAlgorithmException {
    Policy p = Policy.getInstance(type, params);
    if (doLogging()) {
      doLog(TYPE_POLICY, type, p.getType(), p.getProvider());
    }
    return p;
  }

  public static SecretKeyFactory newSecretKeyFactory(String algorithm)
          throws NoSuchAlgorithmException {
    SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_SECKEYFAC, algorithm, kf.getAlgorithm(), kf.getProvider(), true);
    }
    return kf;
  }

  public static SecureRandom newSecureRandom() {
    // No algorithm is requested, so the logged name is whatever implementation the default
    // constructor picked.
    SecureRandom sr = new SecureRandom();
    if (doLogging()) {
      doLog(TYPE_SECRAND, sr.getAlgorithm(), sr.getProvider());
    }
    return sr;
  }

  public static SecureRandom newSecureRandom(byte[] seed) {
    // Only the word seed is logged as the parameter; the seed bytes never reach the log.
    SecureRandom sr = new SecureRandom(seed);
    if (doLogging()) {
      doLog(TYPE_SECRAND, SECRAND_SEED, sr.getAlgorithm(), sr.getProvider());
    }
    return sr;
  }

  public static SecureRandom newSecureRandom(String algorithm)
          throws NoSuchAlgorithmException {
    SecureRandom sr = SecureRandom.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_SECRAND, algorithm, sr.getAlgorithm(), sr.getProvider());
    }
    return sr;
  }

  public static SecureRandom newSecureRandom(String algorithm, String prov)
          throws NoSuchAlgorithmException, NoSuchProviderException {
    // The provider is looked up by name among installed providers, and NoSuchProviderException is
    // thrown if none matches.
    SecureRandom sr = SecureRandom.getInstance(algorithm, prov);
    if (doLogging()) {
      doLog(TYPE_SECRAND, algorithm, sr.getAlgorithm(), sr.getProvider());
    }
    return sr;
  }

  public static Signature newSignature(String algorithm) throws NoSuchAlgorithmException {
    Signature sig = Signature.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_SIGN, algorithm, sig.getAlgorithm(), sig.getProvider());
    }
    return sig;
  }

  public static SSLContext newSSLContext() throws NoSuchAlgorithmException {
    // getDefault returns the shared, already initialised default context; the log shows its
    // protocol with a void parameter.
    SSLContext ctx = SSLContext.getDefault();
    if (doLogging()) {
      doLog(TYPE_SSLCXT, null, ctx.getProtocol(), ctx.getProvider());
    }
    return ctx;
  }

  public static SSLContext newSSLContext(String protocol) throws NoSuchAlgorithmException {
    // The returned context is not initialised; callers must call init before creating sockets or
    // engines.
    SSLContext ctx = SSLContext.getInstance(protocol);
    if (doLogging()) {
      doLog(TYPE_SSLCXT, protocol, ctx.getProtocol(), ctx.getProvider());
    }
    return ctx;
  }

  public static TrustManagerFactory newTrustManagerFactory(String algorithm)
          throws NoSuchAlgorithmException {
    // Logged as a plain lookup without the crypto tag, and never exempt from the FIPS stack dump.
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
    if (doLogging()) {
      doLog(TYPE_TSTMANFAC, algorithm, tmf.getAlgorithm(), tmf.getProvider());
    }
    return tmf;
  }

}
