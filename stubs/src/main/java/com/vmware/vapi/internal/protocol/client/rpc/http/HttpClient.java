/*
 * Stand-in for the vSphere Automation SDK (vAPI) Apache HTTP transport, written from the
 * project's callers. It only keeps the endpoint and the client: the stand-in services run
 * in memory and send nothing over the wire.
 */
package com.vmware.vapi.internal.protocol.client.rpc.http;

import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;

import org.apache.http.impl.client.CloseableHttpClient;

public class HttpClient implements CorrelatingClient {

   private final String uri;
   private final CloseableHttpClient client;

   public HttpClient(String uri, CloseableHttpClient client) {
      this.uri = uri;
      this.client = client;
   }
}
