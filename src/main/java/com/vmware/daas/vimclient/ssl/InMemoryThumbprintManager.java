package com.vmware.daas.vimclient.ssl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An In-memory ThumbprintManager that stores the thumbprints in a map when the
 * application is running. All thumbprints added using this component are
 * kept only in memory and will be lost when the application is restarted.
 * This component is thread safe as it uses a concurrent map.
 */
public class InMemoryThumbprintManager {

   /**
    * The singleton instance
    */
   private static InMemoryThumbprintManager instance =
         new InMemoryThumbprintManager();

   /**
    * The map to store the hostname, port and thumbprint mapping
    */
   private Map<String, CertificateInfo> thumbprintMap =
         new ConcurrentHashMap<String, CertificateInfo>();

   /**
    * Returns the singleton instance of the Thumbprint Manager.
    *
    * @return the singleton instance of the Thumbprint Manager.
    */
   public static InMemoryThumbprintManager getInstance() {
      // The same instance is shared by every factory from CPSSLSocketFactory.getSocketFactory().
      return instance;
   }

   /**
    * Returns the certificate info of the trusted certificate for the specified
    * host and port
    *
    * @param hostname
    *           the server host name
    * @param port
    *           the server port number
    * @return the certificate info with the trusted thumbprint
    */
   public CertificateInfo getTrustedThumbprint(final String hostname,
         final int port) {
      // Returns null when no entry exists for this host and port, and CPTrustManager then rejects
      // the handshake.
      return thumbprintMap.get(NetworkAddressUtil.buildSocketAddressString(
            hostname, port));
   }

   /**
    * Adds the hostname, port and trusted certificate info to the thumbprint map
    *
    * @param hostname
    *           the server host name
    * @param port
    *           the server port number
    * @param certinfo
    *           the trusted certificate info
    */
   public void addThumbprint(final String hostname, final int port,
         CertificateInfo certinfo) {
      // Replaces any earlier entry for the same host and port. ConcurrentHashMap rejects a null
      // certinfo with NullPointerException.
      thumbprintMap.put(NetworkAddressUtil.buildSocketAddressString(hostname,
            port), certinfo);
   }

   /**
    * Deletes the hostname and port from the thumbprint map
    *
    * @param hostname
    *           the server host name
    * @param port
    *           the server port number
    */
   public void deleteThumbprint(final String hostname, final int port) {
      // Removing an absent entry does nothing. Afterwards, handshakes to this host and port fail
      // with "Certificate info not set".
      thumbprintMap.remove(NetworkAddressUtil.buildSocketAddressString(
            hostname, port));
   }
}
