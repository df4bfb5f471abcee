/*
 * Keeps process-wide TLS settings for a client role and a server role: cipher suites, allowed
 * protocols, a preferred protocol and whether the server honors the client's suite order. Setters
 * write plain static fields and getters read them back, so a change applies to every later caller.
 * It also turns a certificate into a thumbprint, either as a hex digest of its DER encoding or as
 * a PEM block. It picks an SSL socket factory depending on whether a named class can be loaded,
 * and in the other case registers the configured thumbprint for the service host and port. It also
 * offers a trust manager that rejects every certificate, plus string codes for certificate
 * invalidity reasons.
 */
package com.vmware.daas.vimclient.ssl;

import com.vmware.daas.cloneprep.common.CPAssertException;
import com.vmware.daas.cloneprep.common.CPLogger;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Base64;
import com.vmware.daas.cloneprep.common.util.JCA;
import com.vmware.daas.cloneprep.common.util.Thumbprint;
import com.vmware.daas.cloneprep.common.util.Thumbprint.Algorithm;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.protocol.HttpConfiguration.SslConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SslUtil {

   private static final CPLogger log = new CPLogger(SslUtil.class);

   // supported cipher suites
   private static final String[] CLIENT_CIPHERSUITES = {
         "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
         "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
         "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
         "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
         "TLS_RSA_WITH_AES_128_CBC_SHA",
         "TLS_RSA_WITH_AES_256_CBC_SHA" };

   /**
    * Same suites as the client list, kept as a separate array so each role can be replaced on its
    * own.
    */
   private static final String[] SERVER_CIPHERSUITES = {
         "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
         "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
         "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
         "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
         "TLS_RSA_WITH_AES_128_CBC_SHA",
         "TLS_RSA_WITH_AES_256_CBC_SHA" };

   /**
    * Default used at startup and whenever setServerHonorsClientOrder receives null.
    */
   private static final boolean SERVER_HONORS_CLIENT_ORDER_DEFAULT = true;

   private static final String[] CLIENT_SECURE_PROTOCOLS = {
         "TLSv1.3",
         "TLSv1.2"
   };

   private static final String[] SERVER_SECURE_PROTOCOLS = {
           "TLSv1.3",
           "TLSv1.2"
   };

   /**
    * Also the first entry of the client protocol list.
    */
   private static final String  CLIENT_PREFERRED_PROTOCOL = "TLSv1.3";

   private static final String  SERVER_PREFERRED_PROTOCOL = "TLSv1.3";


   /**
    * Current settings start as the default arrays; getters return these references directly, so a
    * caller that edits a returned array changes what every later caller sees.
    */
   private static String[]    clientCipherSuites = CLIENT_CIPHERSUITES;
   private static String[]    clientSecureProtocols = CLIENT_SECURE_PROTOCOLS;
   private static String      clientPreferredProtocol = CLIENT_PREFERRED_PROTOCOL;

   private static String[]    serverCipherSuites = SERVER_CIPHERSUITES;
   private static String[]    serverSecureProtocols = SERVER_SECURE_PROTOCOLS;
   private static String      serverPreferredProtocol = SERVER_PREFERRED_PROTOCOL;

   private static boolean     serverHonorsClientOrder = SERVER_HONORS_CLIENT_ORDER_DEFAULT;

   private static final String ALTERNATE_SOCKET_FACTORY_CLASS = "com.vmware.vdi.ssl.CPSSLSocketFactory";

   /**
    * Every method taking a role treats any value other than CLIENT, including null, as SERVER.
    */
   public enum sslRole {
      CLIENT,
      SERVER
   }

   /**
    * A null argument restores the role's default list; a non-null array is stored by reference,
    * not copied.
    */
   public static void setCipherSuites(sslRole role, String [] suites) {
      if (sslRole.CLIENT == role) {
         clientCipherSuites = suites == null ? CLIENT_CIPHERSUITES : suites;
      } else {
         serverCipherSuites = suites == null ? SERVER_CIPHERSUITES : suites;
      }
   }

   public static void setSecureProtocols(sslRole role, String [] protocols) {
      if (sslRole.CLIENT == role) {
         clientSecureProtocols = protocols == null ? CLIENT_SECURE_PROTOCOLS : protocols;
      } else {
         serverSecureProtocols = protocols == null ? SERVER_SECURE_PROTOCOLS : protocols;
      }
   }

   public static void setPreferredProtocol(sslRole role, String preferred) {
      if (sslRole.CLIENT == role) {
         clientPreferredProtocol = preferred == null ? CLIENT_PREFERRED_PROTOCOL : preferred;
      } else {
         serverPreferredProtocol = preferred == null ? SERVER_PREFERRED_PROTOCOL : preferred;
      }
   }

   /**
    * Takes a Boolean rather than a boolean so null can mean reset to the default of true.
    */
   public static void setServerHonorsClientOrder(Boolean honor) {
      if (honor == null) {
         serverHonorsClientOrder = SERVER_HONORS_CLIENT_ORDER_DEFAULT;
      } else {
         serverHonorsClientOrder = honor;
      }
   }

   /**
    * Null-safe equality: two nulls are equal, and a null against a non-null is not.
    */
   private static boolean stringsEqual(String s1, String s2) {
      return s1 == null ? s2 == null : s1.equals(s2);
   }

   public static String[] getCipherSuites(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientCipherSuites;
      } else {
         return serverCipherSuites;
      }
   }

   public static String[] getSecureProtocols(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientSecureProtocols;
      } else {
         return serverSecureProtocols;
      }
   }

   public static String getPreferredProtocol(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientPreferredProtocol;
      } else {
         return serverPreferredProtocol;
      }
   }

   public static boolean getServerHonorsClientOrder() {
      return serverHonorsClientOrder;
   }

   /**
    * Builds a thumbprint for the specified certificate.
    * @param cert an X509Certificate object
    * @return the generated thumbprint
    * @throws CertificateEncodingException
    */
   public static Thumbprint generateThumbprint(X509Certificate cert) throws CertificateEncodingException {
      // Uses the algorithm's default and then the colon delimiter through the three-argument
      // overload.
      return generateThumbprint(cert, Algorithm.getDefault());
   }

   /**
    * Builds a thumbprint from the specified certificate using the given thumbprint algorithm.
    * @param cert an X509Certificate object
    * @param thumbprintAlgorithm the thumbprint algorithm
    * @return the generated thumbprint
    * @throws CertificateEncodingException
    */
   public static Thumbprint generateThumbprint(X509Certificate cert, Algorithm thumbprintAlgorithm)
      throws CertificateEncodingException {
      return generateThumbprint(cert, thumbprintAlgorithm, DEFAULT_DELIM);
   }


   /**
    * With this delimiter a SHA-1 thumbprint of 20 bytes becomes 40 hex digits joined by 19 colons.
    */
   private static final String DEFAULT_DELIM = ":";

   /**
    * Builds a thumbprint from the specified certificate using the given thumbprint algorithm.
    * @param cert an X509Certificate object
    * @param thumbprintAlgorithm the thumbprint algorithm
    * @param delim the delimiter, or null for no delimiter
    * @return the generated thumbprint
    * @throws CertificateEncodingException
    */
   public static Thumbprint generateThumbprint(
         X509Certificate cert, Algorithm thumbprintAlgorithm, String delim)
      throws CertificateEncodingException {

      // If SHA_1 or SHA_256 has no digest implementation, break leaves the switch and the
      // IllegalArgumentException below is thrown. DER_BASE64_PEM ignores the delimiter, and any
      // other algorithm value also ends in that exception. A null algorithm fails in the switch
      // itself with a NullPointerException.
      switch (thumbprintAlgorithm) {
         case SHA_1:
         case SHA_256:
            try {
               return digest(cert, thumbprintAlgorithm, delim);
            } catch (NoSuchAlgorithmException ex) {
               break;
            }
         case DER_BASE64_PEM:
            return pem(cert);
      }
      throw new IllegalArgumentException();
   }


   /**
    * Builds SSL Configuration for VIM Client with certificate validation and
    * hostname verification disabled.
    */
   public static SslConfiguration buildSslConfiguration(VimClientConfig vimClientConfig) {

      // The resulting configuration skips both the certificate chain check and the hostname check
      // for every connection built from it.
      SslConfiguration sslConfig = new SslConfiguration.Builder()
            .disableCertificateValidation()
            .disableHostnameVerification()
            .getConfig();

      return sslConfig;

   }

   public static SSLSocketFactory getSslSocketFactory(VimClientConfig config) throws CPVcConfigurationException {

      // Whether the named factory class can be loaded decides which path is taken; Class.forName
      // also runs that class's static initialization.
      Boolean viewRuntime = true;
      Class<?> alternateSocketFactoryClass = null;
      try {
         alternateSocketFactoryClass = Class.forName(ALTERNATE_SOCKET_FACTORY_CLASS);
      } catch (ClassNotFoundException e) {
         viewRuntime = false;
      }

      if (log.isDebugEnabled()) {
         log.debug("HIC is running in " + (viewRuntime ? "View " : "Non View") + " Runtime.");
      }

      SSLSocketFactory socketFactory = null;
      // The loadable-class path only instantiates that class and registers no thumbprint; the
      // thumbprint from the config is used only on the other path.
      if (viewRuntime) {
         socketFactory = getAlternateSocketFactory(alternateSocketFactoryClass);
      } else {
         socketFactory = CPSSLSocketFactory.getSocketFactory();
         // Add thumb print data
         InMemoryThumbprintManager tpManager = InMemoryThumbprintManager.getInstance();
         // Bundles the validate flag, the expected thumbprint and its algorithm from the config so
         // the thumbprint manager can look them up later by host and port.
         CertificateInfo certInfo = new CertificateInfo(config.getValidateCertificate(),
                                          config.getCertificateThumbprint(),
                                          config.getCertificateThumbprintAlgo());
         try {
            URL url = new URL(config.getServiceUrl());
            // An https URL with no port gives getPort() of -1 and is registered under its default
            // port 443, while one naming port 8443 is registered under 8443.
            tpManager.addThumbprint(
               url.getHost(),
               (url.getPort() == -1) ? url.getDefaultPort() : url.getPort(),
               certInfo
            );
         } catch (MalformedURLException e) {
            // The error line carries no stack trace; the trace is logged only at debug level, and
            // the failure is then rethrown with the URL and username attached.
            log.error("Invalid URL specified for VirtualCenter at " + config.getServiceUrl());
            if (log.isDebugEnabled()) {
               log.debug("Invalid URL specified for VirtualCenter at " + config.getServiceUrl(), e);
            }
            throw new CPVcConfigurationException(
                     "Invalid URL specified for VirtualCenter", config.getServiceUrl(),
                     config.getUsername(), e);
         }
      }

      return socketFactory;
   }

   /**
    * This method is used to create an instance of alternate implementation of
    * SSL Socket Factory class.
    */
   private static SSLSocketFactory getAlternateSocketFactory(Class<?> alternateSocketFactoryClass) {
      // The only caller passes the class that Class.forName returned, so this holds on that path.
      Assert.notNull(alternateSocketFactoryClass, "Alternate socket factory must not be null");
      Object obj;

      SSLSocketFactory sslFactoryObj = null;
      try {
         // Needs an accessible no-argument constructor. An object of the wrong type raises
         // CPAssertException inside the try, and that exception is not caught by the catch below.
         obj = alternateSocketFactoryClass.newInstance();
         if (obj instanceof SSLSocketFactory) {
            sslFactoryObj = (SSLSocketFactory)obj;
         } else {
            throw new CPAssertException("Object: " + obj.getClass().getName()
                     + " is not of expected type : " + SSLSocketFactory.class.getName());
         }
      } catch (IllegalAccessException | InstantiationException e) {
         log.error("Alternate socket factory class: "
                  + alternateSocketFactoryClass.getName() + " cannot be instantiated.");
         throw new CPAssertException("Alternate socket factory class: "
                  + alternateSocketFactoryClass.getName() + " cannot be instantiated.", e);
      }

      return sslFactoryObj;
   }

   private static Thumbprint pem(X509Certificate cert) throws CertificateEncodingException {
      // Wraps the Base64 DER body between the standard PEM header and footer, ending with a
      // newline.
      StringBuilder tp = new StringBuilder("-----BEGIN CERTIFICATE-----\n");        //$NON-NLS-1$
      // Passes 64 as the line-break width, the line length PEM bodies use.
      tp.append(derBase64(cert, 64));
      tp.append("\n-----END CERTIFICATE-----\n"); //$NON-NLS-1$

      return new Thumbprint(Algorithm.DER_BASE64_PEM, tp.toString());
   }

   private static String derBase64(X509Certificate cert, int lineBreaksAt) throws CertificateEncodingException {
      byte [] der = cert.getEncoded();
      return Base64.encodeToString(der, lineBreaksAt);
   }

   private static Thumbprint digest(X509Certificate cert, Algorithm algorithm, String delim) throws
      NoSuchAlgorithmException, CertificateEncodingException {
      // Hashes the whole DER encoding of the certificate with the digest name the algorithm
      // carries, so the same certificate always yields the same value.
      MessageDigest md = JCA.newMessageDigest(algorithm.digest);
      md.update(cert.getEncoded());
      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < digest.length; ++i) {
         // The delimiter goes before every byte except the first; a null delimiter gives one
         // unbroken hex run, for example 64 characters for SHA-256.
         if (i != 0 && delim != null) {
            sb.append(delim);
         }
         // Masking turns the signed byte into 0 to 255, so byte -1 becomes 255 and prints as "ff"
         // instead of "ffffffff".
         int b = digest[i] & 0xFF;
         String hex = Integer.toHexString(b);
         // toHexString drops leading zeros, so byte 10 gives "a" and is padded here to "0a",
         // keeping two digits per byte.
         if (hex.length() == 1) {
            sb.append('0');
         }
         sb.append(hex);
      }
      return new Thumbprint(algorithm, sb.toString());
   }

   /*
     * Trust manager that rejects every certificate.
     */
    private static class ZeroTrustManager implements X509TrustManager {

       /**
        * Both checks throw for any chain and any auth type, so a handshake that relies on this
        * manager fails in either direction.
        */
       @Override
       public void checkClientTrusted(final X509Certificate[] certificates, final String authType)
             throws CertificateException {
          throw new CertificateException("Zero trust");
       }

       @Override
       public void checkServerTrusted(final X509Certificate[] certificates, final String authType)
             throws CertificateException {
          throw new CertificateException("Zero trust");
       }

       @Override
       public X509Certificate[] getAcceptedIssuers() {
          // No issuers are advertised, which matches rejecting every certificate.
          return null;
       }
    }

    /**
     * An array because SSLContext.init takes TrustManager[]; the single manager holds no state, so
     * one shared instance is enough.
     */
    public static final X509TrustManager[] ZERO_TRUST_MANAGER = new X509TrustManager[] { new ZeroTrustManager() };

    /**
     * String codes for reasons a certificate may be invalid; nothing in this class reads them.
     */
    public static final String CERT_INVALID_NAME_MISMATCH = "NAME_MISMATCH";
    public static final String CERT_INVALID_USAGE = "INVALID_USAGE";
    public static final String CERT_INVALID_REVOKED = "REVOKED";
    public static final String CERT_INVALID_EXPIRED = "EXPIRED";
    public static final String CERT_INVALID_NOT_STARTED = "NOT_STARTED";
    public static final String CERT_INVALID_NOT_TRUSTED = "NOT_TRUSTED";
    public static final String CERT_INVALID_CANT_CHECK_REVOKED = "CANT_CHECK_REVOKED";
    public static final String CERT_INVALID_DEFAULT = "DEFAULT";
    public static final String CERT_INVALID_OFFLOAD = "OFFLOADED";
    public static final String CERT_NOT_ASSESSED = "NOT_ASSESSED";
}
