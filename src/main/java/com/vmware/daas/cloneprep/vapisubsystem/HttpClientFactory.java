package com.vmware.daas.cloneprep.vapisubsystem;

import com.vmware.daas.cloneprep.common.CPVcConfigurationException;
import com.vmware.daas.cloneprep.common.ssl.CPHostnameVerifier;
import com.vmware.daas.cloneprep.common.util.SslUtil;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.internal.protocol.client.rpc.http.ApacheHttpUtil;
import com.vmware.vdi.logger.Logger;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * HttpClientFactory builds and configures HTTP client objects used for HTTP communication
 * between the connection API and VC.
 */
public class HttpClientFactory {

   private static final Logger LOGGER = Logger.getLogger(HttpClientFactory.class);

   /**
    * Static and shared by every client this class builds; changing it affects all clients built
    * afterwards.
    */
   private static int MAX_CONNECTIONS = 100;
   private static int MAX_CONNECTIONS_PER_ROUTE = 20;

   /**
    * Builds a closeable HttpClient object using the given VIM Client Configuration
    *
    * @param vimClientConfig
    * @return CloseableHttpClient build using given config properties
    * @throws CPVcConfigurationException if error occurs while creating VIM context
    */
   public CloseableHttpClient buildHttpClient(VimClientConfig vimClientConfig)
            throws CPVcConfigurationException {
      // creating custom socket factory, with SSL Context and Host Name Verifier
      // register "https" with socket factory
      Registry<ConnectionSocketFactory> schemeRegistry =
            buildSyncSchemeRegistry(vimClientConfig);

      // Create a pooling client connection manager using the scheme registry,
      // set the max connections to MAX_CONNECTIONS
      // and default connections per route to MAX_CONNECTIONS_PER_ROUTE
      PoolingHttpClientConnectionManager cm =
            new PoolingHttpClientConnectionManager(schemeRegistry);
      // A caller that finds all 20 connections to one vCenter in use waits up to the 6 minute
      // connection request timeout below, then fails.
      cm.setMaxTotal(MAX_CONNECTIONS);
      cm.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);

      // Configure the client to use this cm.
      // Connection request timeout is 6 minutes, connect timeout is 60 seconds
      RequestConfig requestConfig = RequestConfig.custom()
            .setConnectTimeout(60 * 1000)
            .setConnectionRequestTimeout(360 * 1000).build();
      // With a connection manager supplied, HttpClientBuilder uses cm's own limits; the builder's
      // setMaxConn* values take effect only when the builder creates its own manager.
      CloseableHttpClient defaultClient = HttpClients.custom()
            .setConnectionManager(cm).setUserAgent(ApacheHttpUtil.VAPI_USER_AGENT)
            .setMaxConnTotal(MAX_CONNECTIONS)
            .setMaxConnPerRoute(MAX_CONNECTIONS_PER_ROUTE)
            .setDefaultRequestConfig(requestConfig)
            .setKeepAliveStrategy(new ConnectionKeepAliveStrategy() {
               // Fixed 30 s regardless of any Keep-Alive header the server sends; the monitor
               // thread then closes pooled connections idle past this.
               @Override
               public long getKeepAliveDuration(HttpResponse response,
                                                HttpContext context) {
                  // Keep this low: 30 seconds.
                  return 30 * 1000;
               }
            }).build();

      // Every call starts one more monitor thread, and it runs until interrupted. It is a daemon,
      // so it does not keep the JVM alive.
      ConnectionMonitor connectionMonitor = new ConnectionMonitor(cm);
      connectionMonitor.start();

      return defaultClient;
   }

   /**
    * Builds a synchronous ConnectionSocketFactory registry using the given VIM client config.
    *
    * @param vimClientConfig the VimClientConfig object.
    * @return The built Registry.
    * @throws CPVcConfigurationException
    */
   private Registry<ConnectionSocketFactory> buildSyncSchemeRegistry(
            VimClientConfig vimClientConfig) throws CPVcConfigurationException {
      // Only "https" is registered, so a request to a plain "http" URL fails for lack of a socket
      // factory.
      RegistryBuilder<ConnectionSocketFactory> builder =
            RegistryBuilder.<ConnectionSocketFactory>create().register("https",
                  buildSocketFactory(vimClientConfig));
      return builder.build();
   }

   /**
    * Builds a ConnectionSocketFactory using the given VimClientConfig.
    *
    * @param vimClientConfig The VimClientConfig object.
    * @return The SSLConnectionSocketFactory object.
    * @throws CPVcConfigurationException
    */
   private ConnectionSocketFactory buildSocketFactory(VimClientConfig vimClientConfig)
         throws CPVcConfigurationException {
      // Host names are checked by CPHostnameVerifier instead of the library default; the
      // certificate checks come from SslUtil for this config.
      return new SSLConnectionSocketFactory(SslUtil.getSslSocketFactory(vimClientConfig),
            new CPHostnameVerifier());
   }

   /**
    * Thread that periodically closes expired connections in a
    * {@link PoolingHttpClientConnectionManager}.
    */
   private static class ConnectionMonitor extends Thread {

      private static final String THREAD_NAME =
            "vAPI-client-connection-monitor-%d";
      private static final AtomicInteger threadCount = new AtomicInteger();
      private final PoolingHttpClientConnectionManager connManager;

      /**
       * Creates a new instance to monitor the specified connection manager.
       *
       * @param connManager connection manager to monitor.
       */
      private ConnectionMonitor(
            final PoolingHttpClientConnectionManager connManager) {
         // The shared counter gives each monitor a distinct name, e.g.
         // "vAPI-client-connection-monitor-0", then "-1".
         super(String.format(THREAD_NAME, threadCount.getAndIncrement()));
         assert connManager != null;
         this.connManager = connManager;
         this.setDaemon(true);
      }

      @Override
      public void run() {
         try {
            // The sleep comes first, so the first sweep runs 10 s after start. An interrupt during
            // the sleep arrives as InterruptedException and ends the loop.
            while (!this.isInterrupted()) {
               sleep(10 * 1000 /* sleep for 10 seconds */);
               this.connManager.closeExpiredConnections();
            }
         } catch (InterruptedException ex) {
            // ignore, cleanly exit
            LOGGER.debug(
                  "Interrupted, no more connection pool cleanups will be performed.");
         }
      }
   }

}
