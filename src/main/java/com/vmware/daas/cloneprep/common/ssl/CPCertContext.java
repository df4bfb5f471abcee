/*
 * Holds per-thread connection details for certificate checks. CPSSLSocketFactory records the
 * target host and port here before a handshake. CPTrustManager reads them to find the stored
 * thumbprint, and records the server's thumbprint here when it does not match. getThreadLocal
 * lazily creates one instance per thread, and removeThreadLocal discards it so the next call
 * starts with empty fields.
 */
package com.vmware.daas.cloneprep.common.ssl;

/**
 * Context class used in Certificate processing by {@link CPSSLSocketFactory}
 * and {@link CPTrustManager}
 */
public class CPCertContext {
    private static ThreadLocal<CPCertContext> instance = new ThreadLocal<CPCertContext>() {

        @Override
        protected CPCertContext initialValue() {
            return new CPCertContext();
        }
    };

    private String serverCertificateThumbprint;
    private String hostname;
    private int port;

    public static void removeThreadLocal() {
        instance.remove();
    }

    public static CPCertContext getThreadLocal() {
        return instance.get();
    }

    public String getServerCertificateTP() {
        return serverCertificateThumbprint;
    }

    public void setServerCertificateTP(String tp) {
        this.serverCertificateThumbprint = tp;
    }

    public String getHostname() {
        return this.hostname;
    }

    public void setHostName(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
    	return this.port;
    }

    public void setPort(int port) {
    	this.port = port;
    }
}
