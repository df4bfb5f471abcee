/*
 * Supplies a HostnameVerifier whose verify returns true for any hostname and session. JAXWS_HV
 * holds the JAX-WS internal hostname-verifier property key string.
 */
package com.vmware.daas.cloneprep.common.ssl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class CPHostnameVerifier implements HostnameVerifier {

    public static final String JAXWS_HV = "com.sun.xml.internal.ws.transport.https.client.hostname.verifier";

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
