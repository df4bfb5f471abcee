/*
 * Part of the in-memory vAPI stand-in (no vendor counterpart): the ApiProvider behind a
 * ProtocolConnection. It keeps the endpoint URL and the transport the connection factory
 * built, and serves every stub from the JVM-wide VapiStore.
 */
package com.vmware.vcsim.vapi;

import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.internal.protocol.client.rpc.CorrelatingClient;

public class VapiEndpoint implements ApiProvider {

   private final String uri;
   private final CorrelatingClient transport;

   public VapiEndpoint(String uri, CorrelatingClient transport) {
      this.uri = uri;
      this.transport = transport;
   }

   public String getUri() {
      return uri;
   }

   public VapiStore getStore() {
      return VapiStore.get();
   }

   @Override
   public String toString() {
      return "VapiEndpoint[" + uri + "]";
   }
}
