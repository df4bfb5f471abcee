package com.vmware.daas.cloneprep.rest.common;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * Helpers shared by the REST server.
 */
public class RestUtil {
   private static final String DEFAULT_HOST = "localhost";
   private static final int DEFAULT_PORT = 9999;

   private RestUtil() {
   }

   /**
    * Build the base URI the server listens on: the resources are served below it
    * (e.g. http://host:9999/cloneprep/...).
    *
    * @param serverAddr host name or address to listen on; localhost when empty
    * @param port the port; the default 9999 when not positive
    * @param isSSL https when true, http otherwise
    * @return the base URI
    */
   public static URI getBaseUri(String serverAddr, int port, boolean isSSL) {
      // Null and "" both fall back to localhost. A blank string such as " " is kept as it is.
      String host = StringUtils.isEmpty(serverAddr) ? DEFAULT_HOST : serverAddr;
      return UriBuilder.fromPath("/")
                       .scheme(isSSL ? "https" : "http")
                       .host(host)
                       .port(port > 0 ? port : DEFAULT_PORT)
                       .build();
   }
}
