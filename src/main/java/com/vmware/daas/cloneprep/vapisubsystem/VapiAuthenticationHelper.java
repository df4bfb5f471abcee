package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.cis.Session;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.bindings.StubConfiguration;
import com.vmware.vapi.bindings.StubFactory;
import com.vmware.vapi.cis.authn.ProtocolFactory;
import com.vmware.vapi.cis.authn.SecurityContextFactory;
import com.vmware.vapi.core.ApiProvider;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vapi.protocol.HttpConfiguration;
import com.vmware.vapi.protocol.ProtocolConnection;
import com.vmware.vapi.security.SessionSecurityContext;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vdi.logger.Logger;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Holds at most one vAPI session per instance: login must be followed by logout before it can be
 * called again.
 */
public class VapiAuthenticationHelper {

   public static final String VAPI_PATH = "/api";

   private static final Logger logger = Logger.getLogger(VapiAuthenticationHelper.class);
   /**
    * Session service used for starting and destroying session.
    */
   private Session sessionSvc;

   /**
    * StubFactory of the server. Use this factory to create
    * service stubs and feed them with stub configurations, in order
    * to communicate with the server.
    */
   private StubFactory stubFactory;

   /**
    * Logs into the server and returns a stub configuration
    * representing an authenticated user session.
    *
    * @param vimClientConfig Specifies the VC server and credential info.
    * @param httpConfig      HTTP configuration for the vAPI connection
    * @return stubConfig is the stub configuration created based on
    * given security context.
    * @throws CPVapiException
    */
   public StubConfiguration login(VimClientConfig vimClientConfig,
                                  HttpConfiguration httpConfig) throws CPVapiException {

      String server = vimClientConfig.getVapiServiceUrl();
      String username = vimClientConfig.getUsername();
      // The value from getEncryptedPassword is passed unchanged as the password characters.
      char[] password = vimClientConfig.getEncryptedPassword().toCharArray();

      // Guards against a second login that would orphan the current session; logout clears
      // sessionSvc.
      if (sessionSvc != null) {
         throw new CPVapiException("Session already created", server, username);
      }

      // build StubFactory base on VimClientConfig
      stubFactory = createApiStubFactory(vimClientConfig, httpConfig);

      // Pass in user credentials in the security context
      ExecutionContext.SecurityContext securityContext =
         SecurityContextFactory.createUserPassSecurityContext(username, password);
      // Obtain a security token from the server using user credential
      // Bind StubFactory to the security context
      StubConfiguration stubConfig = new StubConfiguration(securityContext);
      // This first stub authenticates with username and password only to obtain a session id.
      Session session = stubFactory.createStub(Session.class, stubConfig);
      char[] sessionId = session.create();
      SessionSecurityContext sessionSecurityContext = new SessionSecurityContext(sessionId);
      // Switches the same stubConfig to the session id, so every stub built from it, and the one
      // returned, uses the session and not the credentials.
      stubConfig.setSecurityContext(sessionSecurityContext);
      // Create session service based a new session-bound StubConfiguration
      sessionSvc = stubFactory.createStub(Session.class, stubConfig);
      // Return stub configuration
      return stubConfig;
   }

   /**
    * End the specified user session
    */
   public void logout() {
      if (sessionSvc != null) {
         try {
            // Any exception other than Unauthenticated propagates and leaves sessionSvc set.
            sessionSvc.delete();
         } catch (Unauthenticated e) {
            // The server just expired the user session.
            // No need to destroy a non-existent session
            if (logger.isDebugEnabled()) {
               logger.debug("Attempt to logout on unauthenticated session", e);
            }
         }
         // Cleared even when the server had already expired the session, so a later login is
         // allowed.
         sessionSvc = null;
      }
   }

   /**
    * Returns the created stub factory
    *
    * @return
    */
   public StubFactory getStubFactory() {
      return stubFactory;
   }

   /**
    * Helper method for creating stub factory.
    *
    * @param vimClientConfig
    * @param httpConfig
    * @return
    * @throws CPVapiException
    */
   private StubFactory createApiStubFactory(VimClientConfig vimClientConfig,
         HttpConfiguration httpConfig) throws CPVapiException {
      // Create a protocol factory for creating JSON connections
      // using the /api url for the bindings

      // Create a client with the configured ssl context
      HttpClientFactory httpClientFactory = new HttpClientFactory();
      CloseableHttpClient httpClient = null;
      try {
         // Each login builds a new HttpClient, and with it a new pool and monitor thread.
         httpClient = httpClientFactory.buildHttpClient(vimClientConfig);
      } catch (CPVcConfigurationException e) {
         throw new CPVapiException(e.getMessage(), e);
      }

      CPJsonProtocolConnectionFactory connectionFactory =
            new CPJsonProtocolConnectionFactory();
      connectionFactory.setHttpSyncClient(httpClient);

      ProtocolFactory pf = new ProtocolFactory(connectionFactory);

      // The vAPI endpoint is the service URL with "/api" appended.
      String apiUrl = vimClientConfig.getVapiServiceUrl() + VAPI_PATH;
      ProtocolConnection connection = pf.getHttpConnection(apiUrl, null,
            /* ClientConfiguration */ httpConfig);

      ApiProvider provider = connection.getApiProvider();

      StubFactory stubFactory = new StubFactory(provider);
      return stubFactory;
   }
}
