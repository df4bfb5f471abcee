/*
 * Checks basic server behaviour over HTTP: the version answer and the echo route, how a thrown
 * fault and an unknown path are answered, a second server failing on the same port, the computer
 * account routes, and request tracing gated by the listener's logger level. The tests share only
 * the running test server and declare no order.
 */
package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.net.http.HttpResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.vmware.daas.cloneprep.rest.server.NgvcRequestEventListener;
import com.vmware.daas.cloneprep.rest.server.ServerMain;

class ServerBasicsTest {

   @Test
   void versionAndEcho() throws Exception {
      // The service GET returns the version text 1.0 as its body.
      assertEquals("1.0", TestServer.send("GET", "cloneprep/service", null).body());
      // The echo route answers the posted object back, so both fields must appear unchanged.
      HttpResponse<String> echo = TestServer.send("PUT", "cloneprep/test",
            "{\"itMachineName\":\"it-1\",\"replicaProfileId\":\"p1\"}");
      assertEquals(200, echo.statusCode());
      assertTrue(echo.body().contains("\"itMachineName\":\"it-1\""), echo.body());
      assertTrue(echo.body().contains("\"replicaProfileId\":\"p1\""), echo.body());
   }

   @Test
   void faultBecomesErrorDescription() throws Exception {
      // The test fault route turns a ClonePrepFault into a 500 ErrorDescription with its type and
      // message.
      HttpResponse<String> r = TestServer.send("PUT", "cloneprep/testException", null);
      assertEquals(500, r.statusCode());
      assertTrue(r.body().contains("\"errorType\":\"ClonePrepFault\""), r.body());
      assertTrue(r.body().contains("\"message\":\"error test\""), r.body());
      // what Jersey itself refuses keeps its status
      assertEquals(404, TestServer.send("GET", "cloneprep/nosuch", null).statusCode());
   }

   @Test
   void secondServerOnTheSamePortFailsToStart() throws Exception {
      // Starts the shared server first so the port is in use; a second start on localhost must
      // then throw.
      TestServer.start();
      assertThrows(RuntimeException.class, () -> ServerMain.startServer("localhost"));
   }

   @Test
   void computerAccountNameAndPassword() throws Exception {
      String pw = TestServer.send("GET", "ad/computerAccountgeneratePassword", null).body();
      // The generated password must be at least 8 characters; the name validator answers true or
      // false as plain text.
      assertTrue(pw.length() >= 8, pw);
      assertEquals("true", TestServer.send("GET",
            "ad/computerAccountvalidateComputerAccountName?accountName=DESKTOP-01", null).body());
      assertEquals("false", TestServer.send("GET",
            "ad/computerAccountvalidateComputerAccountName?accountName=bad*name", null).body());
   }

   @Test
   void requestTraceOnlyWhenItsLoggerTraces() throws Exception {
      Logger traceLogger = Logger.getLogger(NgvcRequestEventListener.class);
      StringWriter out = new StringWriter();
      // Captures the listener logger's output in memory with SimpleLayout.
      WriterAppender appender = new WriterAppender(new SimpleLayout(), out);
      traceLogger.addAppender(appender);
      try {
         TestServer.send("GET", "cloneprep/service", null);
         // At the default level, nothing is written for a request.
         assertEquals("", out.toString());
         traceLogger.setLevel(Level.TRACE);
         TestServer.send("GET", "cloneprep/service", null);
         // FINISHED comes after the response is written
         for (int i = 0; i < 50 && !out.toString().contains("finished"); i++) {
            Thread.sleep(100);
         }
         String trace = out.toString();
         // The regex needs a started line and then a finished line carrying the same request
         // number, captured in group 1.
         assertTrue(trace.matches("(?s).*Resource method GET started for request (\\d+)\\R.*"
               + "Request \\1 finished\\. Processing time \\d+ ms\\..*"), trace);
      } finally {
         // A null level makes the logger inherit again, and removing the appender stops later
         // output from reaching this writer.
         traceLogger.setLevel(null);
         traceLogger.removeAppender(appender);
      }
   }
}
