package com.vmware.daas.cloneprep.common.util;

import com.vmware.daas.cloneprep.common.CPAssertException;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.ssl.CPSSLSocketFactory;
import com.vmware.daas.cloneprep.common.ssl.CertificateInfo;
import com.vmware.daas.cloneprep.common.ssl.InMemoryThumbprintManager;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vdi.logger.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Static holder for per-role TLS settings, certificate thumbprint generation, and the choice of
 * socket factory used to reach the VirtualCenter service.
 */
public class SslUtil {

   private static final Logger log = Logger.getLogger(SslUtil.class);

   // Server order defaults
   private static final String[] CLIENT_CIPHERSUITES = {
                                      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                                      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                                      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                                      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                                      "TLS_RSA_WITH_AES_128_CBC_SHA",
                                      "TLS_RSA_WITH_AES_256_CBC_SHA" };

   private static final String[] SERVER_CIPHERSUITES = {
                                      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                                      "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                                      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384",
                                      "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                                      "TLS_RSA_WITH_AES_128_CBC_SHA",
                                      "TLS_RSA_WITH_AES_256_CBC_SHA" };

   // Server honors client order
   private static final boolean SERVER_HONORS_CLIENT_ORDER_DEFAULT = true;

   // Secure protocols and other TLS/SSL constants
   private static final String[] CLIENT_SECURE_PROTOCOLS = {"TLSv1.2", "TLSv1.1"};



   private static final String[] SERVER_SECURE_PROTOCOLS = {"TLSv1.2", "TLSv1.1"};

   private static final String CLIENT_PREFERRED_PROTOCOL = "TLSv1.2";
   private static final String SERVER_PREFERRED_PROTOCOL = "TLSv1.2";



   /**
    * Each mutable setting starts as the default above, and its setter restores that default when
    * passed null. Arrays are stored and returned by reference, so changing a returned array
    * changes the active setting.
    */
   private static String[] clientCipherSuites = CLIENT_CIPHERSUITES;
   private static String[] clientSecureProtocols = CLIENT_SECURE_PROTOCOLS;
   private static String clientPreferredProtocol = CLIENT_PREFERRED_PROTOCOL;

   private static String[] serverCipherSuites = SERVER_CIPHERSUITES;
   private static String[] serverSecureProtocols = SERVER_SECURE_PROTOCOLS;
   private static String serverPreferredProtocol = SERVER_PREFERRED_PROTOCOL;
   private static boolean serverHonorsClientOrder = SERVER_HONORS_CLIENT_ORDER_DEFAULT;

   // Class whose presence tells whether HIC is running with View runtime or not.
   private static final String ALTERNATE_SOCKET_FACTORY_CLASS = "com.vmware.vdi.ssl.CPSSLSocketFactory";

   /**
    * Shared single-element array whose trust manager rejects every client and server chain.
    */
   public static final X509TrustManager[] ZERO_TRUST_MANAGER =
                                             new X509TrustManager[] {new ZeroTrustManager()};
   /**
    * 'NAME_MISMATCH' means the certificate is untrusted due to a name mismatch.
    */
   public static final String CERT_INVALID_NAME_MISMATCH = "NAME_MISMATCH";
   /**
    * 'INVALID_USAGE' means the certificate is untrusted due to an invalid usage
    * (for example if the client authentication specification is violated).
    */
   public static final String CERT_INVALID_USAGE = "INVALID_USAGE";
   /**
    * 'REVOKED' means the certificate was revoked.
    */
   public static final String CERT_INVALID_REVOKED = "REVOKED";
   /**
    * 'EXPIRED' means the certificate is expired.
    */
   public static final String CERT_INVALID_EXPIRED = "EXPIRED";
   /**
    * 'NOT_STARTED' means the certificate validity has not started.
    */
   public static final String CERT_INVALID_NOT_STARTED = "NOT_STARTED";
   /**
    * 'NOT_TRUSTED' means the certificate is untrusted for an unknown reason
    * indicating that the certificate is not trusted by the default SSL trust
    * store.
    */
   public static final String CERT_INVALID_NOT_TRUSTED = "NOT_TRUSTED";
   /**
    * 'CANT_CHECK_REVOKED' means the certificate couldn't be checked for
    * revocation for an unknown reason.
    */
   public static final String CERT_INVALID_CANT_CHECK_REVOKED = "CANT_CHECK_REVOKED";
   /**
    * 'DEFAULT' means the certificate has a default state flag.
    */
   public static final String CERT_INVALID_DEFAULT = "DEFAULT";
   /**
    * 'OFFLOADED' means the certificate has to be checked for revocation.
    */
   public static final String CERT_INVALID_OFFLOAD = "OFFLOADED";
   /**
    * 'NOT_ASSESSED' means the certificate was not dealt with and has a default
    * state flag.
    */
   public static final String CERT_NOT_ASSESSED = "NOT_ASSESSED";

   /**
    * Role
    */
   public enum sslRole {
      CLIENT, SERVER
   }

   /**
    * PEM markers and the default thumbprint delimiter.
    */
   private static final String PEM_BEGIN = "-----BEGIN CERTIFICATE-----\n";
   private static final String PEM_END = "\n-----END CERTIFICATE-----\n";
   private static final String DEFAULT_DELIM = ":";

   /**
    * Only CLIENT is tested, so any other role, including null, updates the server setting. Null
    * suites restore the role's default list.
    */
   public static void setCipherSuites(sslRole role, String[] suites) {
      if (sslRole.CLIENT == role) {
         clientCipherSuites = suites == null ? CLIENT_CIPHERSUITES : suites;
      } else {
         serverCipherSuites = suites == null ? SERVER_CIPHERSUITES : suites;
      }
   }

   /**
    * Same role rule as setCipherSuites: anything but CLIENT is the server side, and null restores
    * the default protocols.
    */
   public static void setSecureProtocols(sslRole role, String[] protocols) {
      if (sslRole.CLIENT == role) {
         clientSecureProtocols = protocols == null ? CLIENT_SECURE_PROTOCOLS : protocols;
      } else {
         serverSecureProtocols = protocols == null ? SERVER_SECURE_PROTOCOLS : protocols;
      }
   }

   /**
    * Anything but CLIENT sets the server value; null restores TLSv1.2 for that role.
    */
   public static void setPreferredProtocol(sslRole role, String preferred) {
      if (sslRole.CLIENT == role) {
         clientPreferredProtocol = preferred == null ? CLIENT_PREFERRED_PROTOCOL : preferred;
      } else {
         serverPreferredProtocol = preferred == null ? SERVER_PREFERRED_PROTOCOL : preferred;
      }
   }

   /**
    * Takes a boxed Boolean so that null can mean reset to the default, which is true.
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
      return s1 ==  null ? s2 == null : s1.equals(s2);
   }

   /**
    * Return cipher suites
    *
    * @param role - role
    * @return - array of CipherSuites
    */
   public static String[] getCipherSuites(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientCipherSuites;
      }
      return serverCipherSuites;
   }

   /**
    * Return secure protocols
    *
    * @param role - role
    * @return - array of secure protocols
    */
   public static String[] getSecureProtocols(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientSecureProtocols;
      }
      return serverSecureProtocols;
   }

   /**
    * Return preferred protocol
    *
    * @param role - role
    * @return - preferred protocol
    */
   public static String getPreferredProtocol(sslRole role) {
      if (sslRole.CLIENT == role) {
         return clientPreferredProtocol;
      }
      return serverPreferredProtocol;
   }

   /**
    * Whether server honors client order or not.
    *
    * @return - true or false
    */
   public static boolean getServerHonorsClientOrder() {
      return serverHonorsClientOrder;
   }

   /**
    * This function generates thumbprint based on cert
    */
   public static Thumbprint generateThumbprint(X509Certificate cert)
   throws CertificateEncodingException {
      // Uses the default algorithm and the ":" delimiter through the overloads below.
      return generateThumbprint(cert, Thumbprint.Algorithm.getDefault());
   }

   /*
    * This function generates thumbprint for specified cert and thumbprint
    *   algorithms
    */
   public static Thumbprint generateThumbprint(X509Certificate cert,
                                               Thumbprint.Algorithm thumbprintAlgorithm)
   throws CertificateEncodingException {
      return generateThumbprint(cert, thumbprintAlgorithm, DEFAULT_DELIM);
   }

   /*
    * Generate Thumbprint
    */
   public static Thumbprint generateThumbprint(X509Certificate cert,
                                               Thumbprint.Algorithm thumbprintAlgorithm,
                                               String delim)
   throws CertificateEncodingException {
      // DER_BASE64_PEM yields the whole PEM-encoded certificate, not a digest. SHA_1 and SHA_256
      // yield hex digests. Every other value falls out of the switch.
      switch (thumbprintAlgorithm) {
         case DER_BASE64_PEM:
               return pem(cert);
         case SHA_1:
         case SHA_256:
            try {
               return digest(cert, thumbprintAlgorithm, delim);
            } catch (NoSuchAlgorithmException e) {
               // NOOP
            }
      }
      // Reached for an unhandled algorithm, and also when the JCA provider lacks the digest, since
      // NoSuchAlgorithmException is swallowed above.
      throw new IllegalArgumentException();
   }

   /*
    * Builds HttpConfiguration.SslConfiguration based on client configuration.
    */
   public static HttpConfiguration.SslConfiguration buildSslConfiguration(VimClientConfig vimClientConfig) {

      /*
       * Certificate and hostname validation are disabled here; trust is enforced
       * using the custom socket factory CPSSLSocketFactory.
       */
      HttpConfiguration.SslConfiguration sslConfig = new HttpConfiguration.SslConfiguration.Builder()
                                                         .disableCertificateValidation()
                                                         .disableHostnameVerification()
                                                         .getConfig();

      return sslConfig;
   }

   /*
    * This method gets SSL Socket fatory in case it is running in View Runtime (AgentRuntime)
    * or if running in non-View agent runtime, it returns configured SSL socket factory.
    */
   public static SSLSocketFactory getSslSocketFactory(VimClientConfig config)
                                  throws CPVcConfigurationException {
      // The runtime is decided only by whether the alternate class is on the classpath.
      Boolean viewRuntime = true;
      Class<?> alternateSocketFactoryClass = null;

      try {
         // Class.forName(String) also initializes the class, so its static initializers run even
         // on this probe.
         alternateSocketFactoryClass = Class.forName(ALTERNATE_SOCKET_FACTORY_CLASS);
      } catch (ClassNotFoundException e) {
         viewRuntime = false;
      }

      if (log.isDebugEnabled()) {
         log.debug("HIC is running in " + (viewRuntime ? "View " : "Non View") + " Runtime.");
      }

      SSLSocketFactory socketFactory = null;
      // In the View runtime the alternate factory is instantiated reflectively, and the thumbprint
      // settings from config are not registered here.
      if (viewRuntime) {
         socketFactory = getAlternateSocketFactory(alternateSocketFactoryClass);
      } else {
         // Default to the following:
         socketFactory = CPSSLSocketFactory.getSocketFactory();
         // Outside the View runtime the expected certificate settings are registered with the
         // in-memory thumbprint manager, keyed by service host and port.
         InMemoryThumbprintManager tpManager = InMemoryThumbprintManager.getInstance();
         CertificateInfo certInfo = new CertificateInfo(
                                        config.getValidateCertificate(),
                                        config.getCertificateThumbprint(),
                                        config.getCertificateThumbprintAlgo());
         try {
            URL url = new URL(config.getServiceUrl());
            // getPort() is -1 when the URL names no port, so the scheme default is used. For
            // example, an https URL without a port registers 443, matching the port actually
            // connected to.
            tpManager.addThumbprint(url.getHost(),
                                    (url.getPort() == -1) ?
                                        url.getDefaultPort() :
                                        url.getPort(),
                                    certInfo);
         } catch (MalformedURLException e) {
            // A bad URL is logged once without the stack trace, and once with it at debug level.
            // It is then raised as a configuration error carrying the URL and user name.
            log.error("Invalid URL specified for VirtualCenter at " + config.getServiceUrl());
            if (log.isDebugEnabled()) {
               log.debug("Invalid URL specified for VirtualCenter at " +
                         config.getServiceUrl(), e);
            }
            throw new CPVcConfigurationException("Invalid URL specified for VirtualCenter",
                                                 config.getServiceUrl(),
                                                 config.getUsername(), e);
         }
      }
      return socketFactory;
   }

   /**
    * This method creates a new instance of alternate socketFactory class(ViewAgent)
    * and returns it as SSL socket factory.
    *
    * @param alternateSocketFactoryClass
    * @return SSL Socket Factory
    */
   @SuppressWarnings("unchecked")
   private static SSLSocketFactory getAlternateSocketFactory(Class<?> alternateSocketFactoryClass) {
      // Only called with the class found by getSslSocketFactory, so a null here means that lookup
      // did not happen.
      Assert.notNull(alternateSocketFactoryClass, "Alternate socket factory must not be null");
      SSLSocketFactory sslFactoryObj = null;
      try {
         // Class.newInstance needs an accessible no-arg constructor. Anything the constructor
         // itself throws propagates as thrown and is not caught below.
         Object obj = alternateSocketFactoryClass.newInstance();
         // A class that loads but is not an SSLSocketFactory is reported as an assertion failure,
         // never returned.
         if (obj instanceof SSLSocketFactory) {
            sslFactoryObj = (SSLSocketFactory) obj;
         } else {
            throw new CPAssertException("Object: " + obj.getClass().getName()
                                        + " is not of expected type : "
                                        + SSLSocketFactory.class.getName());
         }
      } catch (IllegalAccessException | InstantiationException e) {
         log.error("Alternate socket factory class: "
                   + alternateSocketFactoryClass.getName() + " cannot be instantiated.");
         throw new CPAssertException("Alternate socket factory class: "
                                     + alternateSocketFactoryClass.getName()
                                     + " cannot be instantiated.", e);
      }

      return sslFactoryObj;
   }

   /*
    * Generate Thumbprint
    */
   private static Thumbprint pem(X509Certificate cert)
   throws CertificateEncodingException {
      // PEM block: the BEGIN marker, then Base64 of the DER encoding with a line width of 64, then
      // the END marker.
      StringBuilder tp = new StringBuilder(PEM_BEGIN);
      tp.append(derBase64(cert, 64));
      tp.append(PEM_END);
      return new Thumbprint(Thumbprint.Algorithm.DER_BASE64_PEM, tp.toString());
   }

   private static String derBase64(X509Certificate cert, int lineBreaksAt)
   throws CertificateEncodingException {
      byte[] der = cert.getEncoded();
      return Base64.encodeToString(der, lineBreaksAt);
   }

   private static Thumbprint digest(X509Certificate cert,
                                    Thumbprint.Algorithm algorithm,
                                    String delim)
   throws NoSuchAlgorithmException, CertificateEncodingException {
      // The digest name comes from the algorithm constant, and the hash covers the full DER
      // encoding.
      MessageDigest md = JCA.newMessageDigest(algorithm.digest);
      md.update(cert.getEncoded());

      byte[] digest = md.digest();
      StringBuilder sb = new StringBuilder();

      for (int i = 0; i < digest.length; ++i) {
         // The delimiter goes only between bytes, never leading or trailing. A null delim gives
         // one unbroken hex string.
         if (i!= 0 && delim != null) {
            sb.append(delim);
         }
         // Masking to 0..255 keeps negative bytes from printing as eight hex digits. One-digit
         // values are zero-padded, so bytes {0x0A, 0xFF} with ":" give "0a:ff".
         int b = digest[i] & 0xFF;
         String hex = Integer.toHexString(b);
         if (hex.length() == 1) {
            sb.append('0');
         }
         sb.append(hex);
      }

      return new Thumbprint(algorithm, sb.toString());
   }

   /**
    * Trust manager that never accepts a chain, so any handshake that consults it fails with
    * CertificateException.
    */
   private static class ZeroTrustManager implements X509TrustManager {
      /*
       * (non-Javadoc)
       *
       * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert
       * .X509Certificate[], java.lang.String)
       */
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {
         throw new CertificateException("Zero trust");
      }

      /*
       * (non-Javadoc)
       *
       * @see
       * javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509
       * Certificate[], java.lang.String)
       */
      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType)
                  throws CertificateException {
         throw new CertificateException("Zero trust");
      }

      /*
       * (non-Javadoc)
       *
       * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
       */
      @Override
      public X509Certificate[] getAcceptedIssuers() {
         return null;
      }
   }
}
