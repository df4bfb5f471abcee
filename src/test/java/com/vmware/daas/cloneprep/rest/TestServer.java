package com.vmware.daas.cloneprep.rest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import com.vmware.daas.cloneprep.rest.server.ServerMain;

/**
 * Starts the REST server once per test JVM, the way ServerMain does in test
 * mode (http on localhost, default port), and sends requests to it.
 */
public final class TestServer {

   /**
    * Must match the default port ServerMain binds in test mode.
    */
   public static final String BASE = "http://localhost:9999/";

   /**
    * Read and set only under the class lock in start(), so the server starts at most once per JVM.
    */
   private static boolean started;

   private static final HttpClient client = HttpClient.newBuilder()
         .version(HttpClient.Version.HTTP_1_1).build();

   private TestServer() {
   }

   /**
    * Synchronized so that tests making their first request at the same time cannot start the
    * server twice.
    */
   public static synchronized void start() {
      if (!started) {
         ServerMain.startServer("localhost");
         started = true;
      }
   }

   public static HttpResponse<String> send(String method, String path, String json) throws Exception {
      // Every request starts the server lazily, so tests need no setup step of their own.
      start();
      // A null json sends no body. The JSON content type is sent on every request anyway.
      HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(BASE + path))
            .header("Content-Type", "application/json")
            .method(method, json == null ? HttpRequest.BodyPublishers.noBody()
                  : HttpRequest.BodyPublishers.ofString(json));
      return client.send(builder.build(), HttpResponse.BodyHandlers.ofString());
   }
}
