/*
 * Stand-in for the vSphere Automation SDK (vAPI) JSON connection factory, written from
 * the project's callers. Subclasses (CPJsonProtocolConnectionFactory) override
 * createHttpTransport; getHttpConnection calls it and binds the transport to the
 * in-memory vAPI endpoint (com.vmware.vcsim.vapi.VapiEndpoint).
 */
package com.vmware.vapi.protocol;

import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;
import com.vmware.vapi.internal.protocol.client.rpc.http.HttpClient;
import com.vmware.vcsim.vapi.VapiEndpoint;

import org.apache.http.impl.client.HttpClients;

public class JsonProtocolConnectionFactory {

   public JsonProtocolConnectionFactory() {
   }

   public ProtocolConnection getHttpConnection(String uri, ClientConfiguration clientConfig,
                                               HttpConfiguration httpConfig) {
      if (uri == null || uri.isEmpty()) {
         throw new IllegalArgumentException("uri must not be empty");
      }
      if (httpConfig == null) {
         httpConfig = new HttpConfiguration.Builder().getConfig();
      }
      CorrelatingClient transport = createHttpTransport(uri, clientConfig, httpConfig);
      VapiEndpoint endpoint = new VapiEndpoint(uri, transport);
      return () -> endpoint;
   }

   protected CorrelatingClient createHttpTransport(String uri, ClientConfiguration clientConfig,
                                                   HttpConfiguration httpConfig) {
      return new HttpClient(uri, HttpClients.createDefault());
   }
}
