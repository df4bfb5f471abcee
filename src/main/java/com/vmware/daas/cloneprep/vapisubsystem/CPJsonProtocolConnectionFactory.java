package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.client.rpc.http.HttpClient;
import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Extension of {@link JsonProtocolConnectionFactory} that allows us to set our own http
 * client with a custom HostnameVerifier so that it does not defer to the default JVM
 * implementation. Only the synchronous Apache HTTP client transport is supported.
 */
public class CPJsonProtocolConnectionFactory extends JsonProtocolConnectionFactory {
   /**
    * Stays null until setHttpSyncClient is called. Every transport this factory creates shares
    * this one client.
    */
   private CloseableHttpClient httpSyncClient;

   /**
    * Set the syncClient of HttpClient type to use.
    *
    * @param httpClient
    */
   public void setHttpSyncClient(CloseableHttpClient httpClient) {
      // Call this before any connection is opened; transports made earlier keep the client held at
      // that time.
      this.httpSyncClient = httpClient;
   }

   @Override
   protected CorrelatingClient createHttpTransport(String uri,
                                                   ClientConfiguration clientConfig,
                                                   HttpConfiguration httpConfig) {
      // Any library type other than APACHE_HTTP_CLIENT throws IllegalArgumentException, even
      // though the base factory may support it.
      switch (httpConfig.getLibraryType()) {
         case APACHE_HTTP_CLIENT:
            return buildSyncClient(uri, httpConfig);
         default:
            throw new IllegalArgumentException(
                  "Unsupported library type " + httpConfig.getLibraryType());
      }
   }

   private CorrelatingClient buildSyncClient(String uri,
                                             HttpConfiguration httpConfig) {
      // httpConfig is not used here; all HTTP settings come from the injected client.
      return new HttpClient(uri, this.httpSyncClient);
   }

}
