package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServerBasicsTest {

   @Test
   void versionAndEcho() throws Exception {
      assertEquals("1.0", TestServer.send("GET", "cloneprep/service", null).body());
      HttpResponse<String> echo = TestServer.send("PUT", "cloneprep/test",
            "{\"itMachineName\":\"it-1\",\"replicaProfileId\":\"p1\"}");
      assertEquals(200, echo.statusCode());
      assertTrue(echo.body().contains("\"itMachineName\":\"it-1\""), echo.body());
      assertTrue(echo.body().contains("\"replicaProfileId\":\"p1\""), echo.body());
   }

   @Test
   void faultBecomesErrorDescription() throws Exception {
      HttpResponse<String> r = TestServer.send("PUT", "cloneprep/testException", null);
      assertEquals(500, r.statusCode());
      assertTrue(r.body().contains("\"errorType\":\"ClonePrepFault\""), r.body());
      assertTrue(r.body().contains("\"message\":\"error test\""), r.body());
   }

   @Test
   void computerAccountNameAndPassword() throws Exception {
      String pw = TestServer.send("GET", "ad/computerAccountgeneratePassword", null).body();
      assertTrue(pw.length() >= 8, pw);
      assertEquals("true", TestServer.send("GET",
            "ad/computerAccountvalidateComputerAccountName?accountName=DESKTOP-01", null).body());
      assertEquals("false", TestServer.send("GET",
            "ad/computerAccountvalidateComputerAccountName?accountName=bad*name", null).body());
   }
}
