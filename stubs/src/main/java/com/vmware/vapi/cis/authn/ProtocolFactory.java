/*
 * Stand-in for the vSphere Automation SDK (vAPI) protocol factory, written from the
 * project's callers: opens a connection through the given JSON connection factory.
 */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.protocol.ClientConfiguration;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.JsonProtocolConnectionFactory;
import com.vmware.vapi.protocol.ProtocolConnection;

public class ProtocolFactory {

   private final JsonProtocolConnectionFactory connectionFactory;

   public ProtocolFactory(JsonProtocolConnectionFactory connectionFactory) {
      this.connectionFactory = connectionFactory;
   }

   public ProtocolConnection getHttpConnection(String uri, ClientConfiguration clientConfig,
                                               HttpConfiguration httpConfig) {
      return connectionFactory.getHttpConnection(uri, clientConfig, httpConfig);
   }
}
