/*
 * Builds TLS socket factories whose trust manager accepts every client and server certificate
 * chain without checking it.
 */
package com.vmware.daas.cloneprep.utils.helper;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that accepts every server certificate; the tools use it
 * with -skipCertVeri semantics towards vCenter.
 */
public final class TrustAllSSLSocketFactory {

   private TrustAllSSLSocketFactory() {
   }

   public static SSLSocketFactory getSocketFactory() {
      // Both check methods return without throwing, and that is how any chain is accepted;
      // getAcceptedIssuers returns an empty array, not null.
      TrustManager trustAll = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      try {
         // A new context is built on each call. Null key managers mean no client certificate is
         // offered, and a null random source selects the default one.
         SSLContext context = SSLContext.getInstance("TLS");
         context.init(null, new TrustManager[] { trustAll }, null);
         return context.getSocketFactory();
      } catch (GeneralSecurityException e) {
         // The checked GeneralSecurityException, for example when no TLS provider is available, is
         // rethrown unchecked so callers need no throws clause.
         throw new IllegalStateException(e);
      }
   }
}
