package com.vmware.daas.vimclient.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Hostname verifier that does not perform hostname verification. Server
 * certificates are checked by the CPTrustManager against the thumbprint
 * stored for the host and port.
 */
public class CPHostnameVerifier implements HostnameVerifier {

   public static final String JAXWS_HV =
         "com.sun.xml.internal.ws.transport.https.client.hostname.verifier";

   /**
    * Accepts every host. Trust is decided by CPTrustManager's thumbprint check during the
    * handshake.
    */
   @Override
   public boolean verify(String host, SSLSession session) {
      // all we ask here is that CPSSLSocketFactory and CPTrustManager were able
      // to make a successful SSL connection to host.
      return true;
   }

}
