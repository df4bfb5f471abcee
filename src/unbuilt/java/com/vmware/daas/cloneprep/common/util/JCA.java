package com.vmware.daas.cloneprep.common.util;

import com.vmware.vdi.logger.Logger;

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

/**
 * Wraps the JCA factory calls and logs which provider serves each of them.
 */
public class JCA {

    private static final Logger log = Logger.getLogger(JCA.class);

    /**
     * The FIPS provider name.
     */
    private static final String PROV_BCFIPS = "BCFIPS";

    /**
     * Logged in place of the provider name when the provider is null.
     */
    private static final String PROV_UNKNOWN = "UNKNOWN";

    /**
     * The crypto-related types.
     */
    private static final String TYPE_ALGPARGEN = "AlgorithmParameterGenerator";
    /**
     * These strings appear in log output and are compared in callStackExcluded, so renaming one
     * changes which calls are excluded.
     */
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

    /**
     * The non-standard crypto-related algorithms.
     */
    private static final String ALG_KEYVAULT = "KeyVault";

    /**
     * Parameter label for seeded SecureRandom, and the method name that marks
     * a call stack as benign.
     */
    private static final String SECRAND_SEED = "seed";
    /**
     * Matched as a substring of each frame's method name, not as an exact name.
     */
    private static final String BENIGN_HASH = "stringToConfigurationHash";

    /**
     * Logging tag components.
     */
    private static final String TAG_CRYPTO = " [crypto]";
    /**
     * Used both between the requested name and the resolved algorithm, and between the call and
     * its provider.
     */
    private static final String TAG_MAP = " -> ";
    private static final String TAG_MARK = "! ";
    private static final String TAG_NOPARAM = "void";

    /**
     * The FIPS mode flag.
     */
    private static boolean isFips = false;

    static {
        // The flag is fixed when the class loads. A BCFIPS provider registered later is not
        // detected. The name comparison is exact and case-sensitive.
        for (Provider p : Security.getProviders()) {
            if (p.getName().equals(PROV_BCFIPS)) {
                isFips = true;
                break;
            }
        }
    }

    /**
     * The provider is loaded by reflection, so neither BouncyCastle jar is needed to compile. A
     * missing jar surfaces as ClassNotFoundException. Each call creates a new instance, and this
     * method does not register it with Security.
     */
    public static Provider getBouncyCastleProvider() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (isFips()) {
            // BouncyCastleFipsProvider is used in FIPS mode
            return (Provider) Class.forName("org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider").newInstance();
        } else {
            // BouncyCastleProvider is used in non-FIPS mode
            return (Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance();
        }
    }

    /**
     * This name matches the provider class chosen by getBouncyCastleProvider for the same mode.
     */
    public static String getBouncyCastleProviderName() {
        if (isFips()) {
            return PROV_BCFIPS;
        } else {
            return "BC";
        }
    }

    /**
     * This class is used to capture the stack trace for security provider
     * relevant JCA calling context (a cause) and logging purposes.
     */
    static class CallStack extends Exception {
        private StringBuffer sb;

        /**
         * The constructor.
         *
         * @param message The message.
         */
        CallStack(StringBuffer message) {
            // The exception message is fixed at construction. Text added later shows only through
            // toString.
            super(message.toString());

            sb = message;
        }

        /**
         * See interface for description.
         */
        @Override
        public String toString() {
            // The trace is captured when doLog constructs this object, so it includes doLog and
            // the wrapper method above the real caller.
            StackTraceElement[] elems = getStackTrace();

            // If the JVM supplies no stack frames, the message is returned without a tag or trace.
            if (elems.length > 0) {
                // A benign call stack is only tagged; any other gets dumped in full
                boolean benign = false;

                for (StackTraceElement elem : elems) {
                    if (elem.getMethodName().contains(BENIGN_HASH)) {
                        benign = true;
                        break;
                    }
                }

                if (benign) {
                    sb.append(" [")
                            .append(BENIGN_HASH)
                            .append(']');
                } else {
                    sb.append('\n');

                    for (StackTraceElement elem : elems) {
                        sb.append('\t')
                                .append(elem)
                                .append('\n');
                    }
                }
            }

            return sb.toString();
        }
    }

    /**
     * Tells whether a JCA call is excluded from call stack logging.
     *
     * @param type The calling context type.
     * @param alg The calling context algorithm.
     * @param prov The calling context provider name.
     *
     * @return true if the call stack is not logged.
     */
    private static boolean callStackExcluded(String type, String alg, String prov) {
        // The provider argument is a name. A null provider arrives here as "UNKNOWN" and is not
        // excluded by the first test. Calls served by BCFIPS itself, every Policy and SSLContext
        // call, and KeyVault key stores and key manager factories skip the stack dump.
        return (PROV_BCFIPS.equals(prov)
                        || TYPE_POLICY.equals(type)
                        || TYPE_SSLCXT.equals(type)
                        || (TYPE_KEYSTORE.equals(type) && ALG_KEYVAULT.equals(alg))
                        || (TYPE_KEYMANFAC.equals(type) && ALG_KEYVAULT.equals(alg)));
    }

    /**
     * Logging is on at trace level, or at debug level in FIPS mode.
     *
     * @return desired logging criteria.
     */
    private static boolean doLogging() {
        // Every wrapper checks this before calling doLog, so provider lookups and message building
        // cost nothing when logging is off.
        return (log.isTraceEnabled() || (isFips && log.isDebugEnabled()));
    }

    /**
     * Invokes doLog() without a parameter.
     *
     * @param type The calling context type.
     * @param alg The calling context algorithm.
     * @param prov The calling context provider.
     */
    private static void doLog(String type, String alg, Provider prov) {
        doLog(type, null, alg, prov);
    }

    /**
     * Invokes doLog() for a non-crypto call.
     *
     * @param type The calling context type.
     * @param param The calling context parameter.
     * @param alg The calling context algorithm.
     * @param prov The calling context provider.
     */
    private static void doLog(String type, String param, String alg, Provider prov) {
        doLog(type, param, alg, prov, false);
    }

    /**
     * Logs an intercepted JCA call.
     *
     * @param type The calling context type.
     * @param param The calling context parameter.
     * @param alg The calling context algorithm.
     * @param prov The calling context provider.
     * @param crypto Crypto relevance flag.
     */
    private static void doLog(String type, String param, String alg, Provider prov, boolean crypto) {
        // A null provider is logged as UNKNOWN.
        String provName = ((prov != null) ? prov.getName() : PROV_UNKNOWN);

        StringBuffer sb = new StringBuffer();
        sb.append(TAG_MARK)
                .append(type)
                .append('(');

        // A call without a requested name shows "void", e.g. "! Policy(void -> <type>) ->
        // <provider>".
        sb.append((param != null) ? param : TAG_NOPARAM);

        // The resolved algorithm is shown only when it differs from the requested name, ignoring
        // case. A request for "aes" resolving to "AES" prints just "(aes)", while a null param
        // with algorithm "X" prints "(void -> X)".
        if ((alg != null) && !alg.equalsIgnoreCase(param)) {
            sb.append(TAG_MAP)
                    .append(alg);
        }

        sb.append(')');

        if (crypto) {
            sb.append(TAG_CRYPTO);
        }

        sb.append(TAG_MAP)
                .append(provName);

        // In FIPS mode, calls not excluded are logged at debug level with their call stack
        if (!(isFips && !callStackExcluded(type, alg, provName))) {
            log.trace(sb);
        } else {
            // The CallStack is logged as a message object and never thrown. Its toString renders
            // either the benign tag or the full trace.
            log.debug(new CallStack(sb));
        }
    }

    /**
     * A public accessor for a quick and inexpensive lookup.
     *
     * @return FIPS mode flag.
     */
    public static boolean isFips() {
        // Written only by the static initializer, so class initialization makes the value visible
        // to all threads without locking.
        return isFips;
    }

    /**
     * Returns an AlgorithmParameterGenerator.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static AlgorithmParameterGenerator newAlgorithmParameterGenerator(String algorithm) throws NoSuchAlgorithmException {
        // A failed lookup throws before logging, so unresolved algorithms never appear in this
        // log. The same holds in every wrapper below.
        AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_ALGPARGEN, algorithm, gen.getAlgorithm(), gen.getProvider());

        return gen;
    }

    /**
     * Returns an AlgorithmParameters.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static AlgorithmParameters newAlgorithmParameters(String algorithm) throws NoSuchAlgorithmException {
        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_ALGPARAMS, algorithm, params.getAlgorithm(), params.getProvider());

        return params;
    }

    /**
     * Returns a CertificateFactory w/o specific provider.
     *
     * @param type
     *
     * @throws CertificateException
     */
    public static CertificateFactory newCertificateFactory(String type) throws CertificateException {
        // A null provider makes the overload below use the default provider search.
        return newCertificateFactory(type, null);
    }

    /**
     * Returns a CertificateFactory with specified provider.
     *
     * @param type
     * @param prov
     *
     * @throws CertificateException
     */
    public static CertificateFactory newCertificateFactory(String type, Provider prov) throws CertificateException {
        CertificateFactory cf;

        if (prov != null) {
            cf = CertificateFactory.getInstance(type, prov);
        } else {
            cf = CertificateFactory.getInstance(type);
        }

        if (doLogging())
            doLog(TYPE_CERTFAC, type, cf.getType(), cf.getProvider());

        return cf;
    }

    /**
     * Returns a CertPathBuilder.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static CertPathBuilder newCertPathBuilder(String algorithm) throws NoSuchAlgorithmException {
        CertPathBuilder b = CertPathBuilder.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_CERTPATHB, algorithm, b.getAlgorithm(), b.getProvider());

        return b;
    }

    /**
     * Returns a CertPathValidator.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static CertPathValidator newCertPathValidator(String algorithm) throws NoSuchAlgorithmException {
        CertPathValidator v = CertPathValidator.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_CERTPATHV, algorithm, v.getAlgorithm(), v.getProvider());

        return v;
    }

    /**
     * Returns a CertStore.
     *
     * @param type
     * @param params
     *
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     */
    public static CertStore newCertStore(String type, CertStoreParameters params)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
        CertStore cs = CertStore.getInstance(type, params);

        if (doLogging())
            doLog(TYPE_CERTSTORE, type, cs.getType(), cs.getProvider());

        return cs;
    }

    /**
     * Returns a Cipher.
     *
     * @param transformation
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchPaddingException
     */
    public static Cipher newCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance(transformation);

        if (doLogging()) {
            // When cap stays null, no resolved algorithm is logged, only the transformation.
            AlgorithmParameters cap = null;
            Provider provider = c.getProvider();

            // Cipher parameters are not queried from the FIPS provider
            if (!PROV_BCFIPS.equals(provider.toString())) {
                cap = c.getParameters();
            }

            // Passing true adds the [crypto] tag. Cipher, KeyAgreement, KeyGenerator, Mac and
            // SecretKeyFactory are the only types flagged this way.
            doLog(TYPE_CIPHER, transformation, (cap != null ? cap.getAlgorithm() : null), provider, true);
        }
        return c;
    }

    /**
     * Returns the installed Configuration.
     */
    public static Configuration newConfiguration() {
        // This returns the installed configuration rather than a new one. No requested name is
        // passed, so the log shows "void".
        Configuration cfg = Configuration.getConfiguration();

        if (doLogging())
            doLog(TYPE_CONFIG, null, cfg.getType(), cfg.getProvider());

        return cfg;
    }

    /**
     * Returns a Configuration.
     *
     * @param type
     * @param params
     *
     * @throws NoSuchAlgorithmException
     */
    public static Configuration newConfiguration(String type, Configuration.Parameters params) throws NoSuchAlgorithmException {
        Configuration cfg = Configuration.getInstance(type, params);

        if (doLogging())
            doLog(TYPE_CONFIG, type, cfg.getType(), cfg.getProvider());

        return cfg;
    }

    /**
     * Returns an ExemptionMechanism.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static ExemptionMechanism newExemptionMechanism(String algorithm) throws NoSuchAlgorithmException {
        ExemptionMechanism em = ExemptionMechanism.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_EXMECH, algorithm, em.getName(), em.getProvider());

        return em;
    }

    /**
     * Returns a KeyAgreement.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyAgreement newKeyAgreement(String algorithm) throws NoSuchAlgorithmException {
        KeyAgreement ka = KeyAgreement.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_KEYAGREE, algorithm, ka.getAlgorithm(), ka.getProvider(), true);

        return ka;
    }

    /**
     * Returns a KeyFactory.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyFactory newKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        KeyFactory kf = KeyFactory.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_KEYFAC, algorithm, kf.getAlgorithm(), kf.getProvider());

        return kf;
    }

    /**
     * Returns a KeyGenerator.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyGenerator newKeyGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyGenerator gen = KeyGenerator.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_KEYGEN, algorithm, gen.getAlgorithm(), gen.getProvider(), true);

        return gen;
    }

    /**
     * Returns a KeyManagerFactory for the default algorithm.
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyManagerFactory newKeyManagerFactory() throws NoSuchAlgorithmException {
        // Delegating keeps default-algorithm calls logged the same way, including the KeyVault
        // exclusion by algorithm name.
        return newKeyManagerFactory(KeyManagerFactory.getDefaultAlgorithm());
    }

    /**
     * Returns a KeyManagerFactory.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyManagerFactory newKeyManagerFactory(String algorithm) throws NoSuchAlgorithmException {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_KEYMANFAC, algorithm, kmf.getAlgorithm(), kmf.getProvider());

        return kmf;
    }

    /**
     * Returns a KeyPairGenerator.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static KeyPairGenerator newKeyPairGenerator(String algorithm) throws NoSuchAlgorithmException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_KEYPAIRGEN, algorithm, gen.getAlgorithm(), gen.getProvider());

        return gen;
    }

    /**
     * Returns a KeyStore.
     *
     * @param type
     *
     * @throws KeyStoreException
     */
    public static KeyStore newKeyStore(String type) throws KeyStoreException {
        KeyStore ks = KeyStore.getInstance(type);

        if (doLogging())
            doLog(TYPE_KEYSTORE, type, ks.getType(), ks.getProvider());

        return ks;
    }

    /**
     * Returns a MAC.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static Mac newMac(String algorithm) throws NoSuchAlgorithmException {
        Mac mac = Mac.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_MAC, algorithm, mac.getAlgorithm(), mac.getProvider(), true);

        return mac;
    }

    /**
     * Returns a MessageDigest.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static MessageDigest newMessageDigest(String algorithm) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_DIGEST, algorithm, md.getAlgorithm(), md.getProvider());

        return md;
    }

    /**
     * Returns the installed Policy.
     */
    public static Policy newPolicy() {
        // This returns the installed policy rather than a new one. Policy calls are always
        // excluded from stack dumps.
        Policy p = Policy.getPolicy();

        if (doLogging())
            doLog(TYPE_POLICY, null, p.getType(), p.getProvider());

        return p;
    }

    /**
     * Returns a Policy.
     *
     * @param type
     * @param params
     *
     * @throws NoSuchAlgorithmException
     */
    public static Policy newPolicy(String type, Policy.Parameters params) throws NoSuchAlgorithmException {
        Policy p = Policy.getInstance(type, params);

        if (doLogging())
            doLog(TYPE_POLICY, type, p.getType(), p.getProvider());

        return p;
    }

    /**
     * Returns a SecretKeyFactory.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static SecretKeyFactory newSecretKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        SecretKeyFactory kf = SecretKeyFactory.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_SECKEYFAC, algorithm, kf.getAlgorithm(), kf.getProvider(), true);

        return kf;
    }

    /**
     * Returns a self-seeded SecureRandom.
     */
    public static SecureRandom newSecureRandom() {
        // No requested name is logged, so this appears as "(void -> <algorithm>)".
        SecureRandom sr = new SecureRandom();

        if (doLogging())
            doLog(TYPE_SECRAND, sr.getAlgorithm(), sr.getProvider());

        return sr;
    }

    /**
     * Returns a SecureRandom seeded with the supplied seed.
     *
     * @param seed
     */
    public static SecureRandom newSecureRandom(byte[] seed) {
        SecureRandom sr = new SecureRandom(seed);

        // Only the "seed" label is logged, never the seed bytes.
        if (doLogging())
            doLog(TYPE_SECRAND, SECRAND_SEED, sr.getAlgorithm(), sr.getProvider());

        return sr;
    }

    /**
     * Returns a SecureRandom.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static SecureRandom newSecureRandom(String algorithm) throws NoSuchAlgorithmException {
        SecureRandom sr = SecureRandom.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_SECRAND, algorithm, sr.getAlgorithm(), sr.getProvider());

        return sr;
    }

    /**
     * Returns a SecureRandom.
     *
     * @param algorithm
     * @param prov
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    public static SecureRandom newSecureRandom(String algorithm, String prov)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // The provider is given by name. A name that is not installed throws
        // NoSuchProviderException before any logging.
        SecureRandom sr = SecureRandom.getInstance(algorithm, prov);

        if (doLogging())
            doLog(TYPE_SECRAND, algorithm, sr.getAlgorithm(), sr.getProvider());

        return sr;
    }

    /**
     * Returns a Signature.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static Signature newSignature(String algorithm) throws NoSuchAlgorithmException {
        Signature sig = Signature.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_SIGN, algorithm, sig.getAlgorithm(), sig.getProvider());

        return sig;
    }

    /**
     * Returns an SSLContext.
     *
     * @throws NoSuchAlgorithmException
     */
    public static SSLContext newSSLContext() throws NoSuchAlgorithmException {
        // This returns the process-wide default context rather than a new instance, despite the
        // method name.
        SSLContext ctx = SSLContext.getDefault();

        if (doLogging())
            doLog(TYPE_SSLCXT, null, ctx.getProtocol(), ctx.getProvider());

        return ctx;
    }

    /**
     * Returns an SSLContext.
     *
     * @param protocol
     *
     * @throws NoSuchAlgorithmException
     */
    public static SSLContext newSSLContext(String protocol) throws NoSuchAlgorithmException {
        SSLContext ctx = SSLContext.getInstance(protocol);

        if (doLogging())
            doLog(TYPE_SSLCXT, protocol, ctx.getProtocol(), ctx.getProvider());

        return ctx;
    }

    /**
     * Returns a TrustManagerFactory.
     *
     * @param algorithm
     *
     * @throws NoSuchAlgorithmException
     */
    public static TrustManagerFactory newTrustManagerFactory(String algorithm) throws NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);

        if (doLogging())
            doLog(TYPE_TSTMANFAC, algorithm, tmf.getAlgorithm(), tmf.getProvider());

        return tmf;
    }
}
