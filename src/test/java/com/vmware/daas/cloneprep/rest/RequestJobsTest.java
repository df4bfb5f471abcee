/*
 * Exercises the routes under cloneprep/request. These cover the not-initialized fault, validator
 * refusals, unknown request ids, provision limits, long-poll progress with cancel and profiling,
 * and disabling and enabling background tasks. Before any test runs, a temporary properties file
 * is written and its path set as the config bundle system property. Each test that needs the
 * service calls initialize itself. The long-poll test starts a cleanupParents job, watches its
 * version rise, cancels it, then checks the end state, the refusals that follow and the profile.
 */
package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.daas.cloneprep.common.BackgroundJobsConfig;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.internalvm.ClusterParentVmsCleaner;
import com.vmware.daas.cloneprep.internalvm.HostMaintenanceEnabler;
import com.vmware.daas.cloneprep.internalvm.InternalVmSweeper;
import com.vmware.daas.cloneprep.internalvm.ParentVmRecoverer;

/**
 * The cloneprep/request/ jobs through the running server, against the vCenter stand-in's seed.
 * The running request is cleanupParents (it sweeps the seeded parent VMs); the configuration
 * bundle sets cloneprep.workflowengine.maxVcTasks=1 so that the sweeps queue and the request
 * runs long enough to be watched and cancelled.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequestJobsTest {

   /**
    * The working connection: the whole body of cleanupParents and the vcConnSpec or
    * vcConnectionSpec member elsewhere.
    */
   private static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"https://localhost/sdk\","
         + "\"userName\":\"administrator@vsphere.local\"},\"password\":\"Vcsim-Pass1!\"}";

   @BeforeAll
   static void configBundle() throws Exception {
      // Writes the one setting into a file in a fresh temporary directory and points the bundle
      // system property at it, once before all tests of the class.
      Path file = Files.createTempDirectory("ngvc-req").resolve("cloneprep.properties");
      Files.writeString(file, "cloneprep.workflowengine.maxVcTasks=1\n");
      System.setProperty(ConfigManager.SYSTEM_PROPERTY_CLONEPREP_CONFIG_BUNDLE_PATH, file.toString());
   }

   private static HttpResponse<String> send(String method, String path, String body) throws Exception {
      // Every path passed here is relative to cloneprep/.
      return TestServer.send(method, "cloneprep/" + path, body);
   }

   private static void initialize() throws Exception {
      // Each test that needs the service calls this itself rather than relying on an earlier test.
      assertEquals(204, send("POST", "service", "{\"clientUUID\":\"c1\",\"outOfBandAdOperation\":true,"
            + "\"vcConnectionSpecList\":[" + VC + "]}").statusCode());
   }

   /** Asserts the status and that the ErrorDescription has that type and contains that message. */
   private static void fault(HttpResponse<String> r, int status, String type, String message) {
      // Status is checked first, then the body is parsed as an ErrorDescription; the message check
      // is a substring match, so part of the text is enough.
      assertEquals(status, r.statusCode(), r.body());
      JsonObject e = JsonParser.parseString(r.body()).getAsJsonObject();
      assertEquals(type, e.get("errorType").getAsString(), r.body());
      assertTrue(e.get("message").getAsString().contains(message), r.body());
   }

   private static JsonObject progress(String id, int hasVersion, String more) throws Exception {
      // hasVersion goes straight into the query string, and more appends further parameters such
      // as &waitTimeout=10.
      HttpResponse<String> r = send("GET", "request/progress/" + id + "?hasVersion=" + hasVersion + more, null);
      assertEquals(200, r.statusCode(), r.body());
      return JsonParser.parseString(r.body()).getAsJsonObject();
   }

   /** Number of VMs in the datacenter's ClonePrepParentVmFolder, through the inventory jobs. */
   private static int parentVms() throws Exception {
      String inv = "inventory/service/";
      String conn = "{\"vcConnSpec\":" + VC;
      // Initializes the inventory service, walks from root to the first datacenter's
      // ClonePrepParentVmFolder and counts its VMs; a missing folder fails the test.
      assertEquals(204, TestServer.send("POST", inv + "initialize", null).statusCode());
      String dc = JsonParser.parseString(TestServer.send("POST", inv + "root", conn + "}").body())
            .getAsJsonObject().getAsJsonArray("datacenters").get(0).getAsJsonObject().get("moId").getAsString();
      JsonObject dcInfo = JsonParser.parseString(TestServer.send("POST", inv + "datacenter",
            conn + ",\"vcDatacenterMoids\":[\"" + dc + "\"]}").body()).getAsJsonObject()
            .getAsJsonArray("dcList").get(0).getAsJsonObject();
      for (JsonElement f : dcInfo.getAsJsonArray("vmFolders")) {
         if ("ClonePrepParentVmFolder".equals(f.getAsJsonObject().get("name").getAsString())) {
            return JsonParser.parseString(TestServer.send("POST", inv + "vmfolder", conn + ",\"vcFolderMoids\":[\""
                  + f.getAsJsonObject().get("moId").getAsString() + "\"]}").body()).getAsJsonObject()
                  .getAsJsonArray("folderList").get(0).getAsJsonObject().getAsJsonArray("vms").size();
         }
      }
      throw new AssertionError("no ClonePrepParentVmFolder in " + dcInfo);
   }

   @Test
   @Order(1)
   void requestJobsNeedInitialize() throws Exception {
      // Before initialize, the progress list is refused with 500 UnexpectedFault; after it, the
      // list is an empty JSON array.
      fault(send("GET", "request/progress", null), 500, "UnexpectedFault", "ClonePrep Service is not initialized yet.");
      initialize();
      assertEquals("[]", send("GET", "request/progress", null).body());
   }

   @Test
   @Order(2)
   void validatorRefusesMissingFieldsWith400() throws Exception {
      initialize();
      // The empty body fails on the connection spec, and adding the spec moves the failure to the
      // domain-join info. A connection without a password fails on the password first, so the
      // connection spec is checked in full before the join info.
      fault(send("PUT", "resource/prime", "{}"), 400, "ClonePrepInvalidParamFault", "VcConnectionSpec is missing.");
      fault(send("PUT", "resource/prime", "{\"vcConnSpec\":" + VC + "}"), 400, "ClonePrepInvalidParamFault",
            "ParentDomainJoinInfo is missing.");
      fault(send("PUT", "resource/prime", "{\"vcConnSpec\":{\"vcConnId\":{\"urlEndPoint\":\"https://localhost/sdk\","
            + "\"userName\":\"u\"}}}"), 400, "ClonePrepInvalidParamFault", "VcConnectionSpec.password is blank.");
      // A negative version is a 400, unlike the 500 faults for unknown ids below.
      fault(send("GET", "request/progress/x?hasVersion=-1", null), 400, "ClonePrepInvalidParamFault",
            "Version number is invalid: -1");
   }

   @Test
   @Order(3)
   void unknownRequestIdGetsTheCodesFault() throws Exception {
      initialize();
      // Progress and cancel of an unknown id share this message; profiling answers a different
      // fault type and text.
      String notFound = "Cannot get progress for request: nope as the progress object is not found.";
      fault(send("GET", "request/progress/nope", null), 500, "UnexpectedFault", notFound);
      fault(send("DELETE", "request/nope", null), 500, "UnexpectedFault", notFound);
      fault(send("GET", "request/profiling/nope", null), 500, "CPAssertException",
            "Request cannot be found, the request might already expired or the request Id: nope is invalid.");
   }

   @Test
   @Order(4)
   void provisionLimitsPerCluster() throws Exception {
      initialize();
      // no thresholds: CPU and memory are ignored, every cluster gets maxVCProvLimit
      JsonObject limits = JsonParser.parseString(send("POST", "request/provisionLimits",
            "{\"vcConnectionSpec\":" + VC + ",\"maxVCProvLimit\":50}").body()).getAsJsonObject();
      // Exactly one cluster key is expected, a moid starting with domain-c, and its limit is the
      // 50 that was sent.
      assertEquals(1, limits.size(), limits.toString());
      String cluster = limits.keySet().iterator().next();
      assertTrue(cluster.startsWith("domain-c"), cluster);
      assertEquals(50, limits.get(cluster).getAsInt());
      // a spec the validator refuses: the code logs it and answers an empty map
      assertEquals("{}", send("POST", "request/provisionLimits", "{}").body());
   }

   @Test
   @Order(5)
   void progressLongPollCancelAndProfiling() throws Exception {
      initialize();
      int parentsBefore = parentVms();
      // At least two parent VMs are needed so that some sweeps are still queued when the cancel
      // arrives.
      assertTrue(parentsBefore >= 2, "seed parents: " + parentsBefore);
      HttpResponse<String> started = send("PUT", "resource/cleanupParents", VC);
      assertEquals(200, started.statusCode(), started.body());
      // The 200 body is a JSON string holding the request id, which must then appear in the list
      // of all requests.
      String id = JsonParser.parseString(started.body()).getAsString();
      assertTrue(send("GET", "request/progress", null).body().contains(id));

      JsonObject p = progress(id, 0, "");
      assertEquals("RUNNING", p.get("state").getAsString(), p.toString());
      int v = p.get("version").getAsInt();
      // the current version waits for the next change; an older one returns what there is at once
      int next = progress(id, v, "&waitTimeout=10").get("version").getAsInt();
      assertTrue(next > v, v + " -> " + next);
      // Asking with version 1 returns at once, with a version at least as new as next.
      assertTrue(progress(id, 1, "").get("version").getAsInt() >= next);

      // Cancel answers with an object whose requestId is the cancelled request.
      JsonObject cancelled = JsonParser.parseString(send("DELETE", "request/" + id, null).body()).getAsJsonObject();
      assertEquals(id, cancelled.get("requestId").getAsString(), cancelled.toString());
      // Polls with the last seen version so each round waits for a change, until the state is no
      // longer RUNNING.
      do {
         p = progress(id, p.get("version").getAsInt(), "&waitTimeout=10");
      } while ("RUNNING".equals(p.get("state").getAsString()));
      // the sweeps not yet started were cancelled: their parents are still there
      assertTrue(parentVms() > 0, "every parent swept although cancelled");
      // A second cancel after the end is refused as already completed.
      fault(send("DELETE", "request/" + id, null), 500, "ClonePrepFault",
            "cannot be cancelled as it is already completed.");
      // Once final, a wait on the last version times out with the same version, and one beyond it
      // is a 400. Example: last 7 makes hasVersion=8 fail with greater than the system's version
      // number: 7.
      int last = p.get("version").getAsInt();
      assertEquals(last, progress(id, last, "&waitTimeout=10").get("version").getAsInt());
      fault(send("GET", "request/progress/" + id + "?hasVersion=" + (last + 1), null), 400,
            "ClonePrepInvalidParamFault", "it is greater than the system's version number: " + last);

      HttpResponse<String> prof = send("GET", "request/profiling/" + id, null);
      assertEquals(200, prof.statusCode(), prof.body());
      // The profile of the finished request names it cleanupParents under REQUEST_NAME.
      assertTrue(prof.body().contains("\"REQUEST_NAME\":\"cleanupParents\""), prof.body());
   }

   @Test
   @Order(6)
   void disableAndEnableBackgroundTasks() throws Exception {
      // The config is a singleton, so switches set over HTTP are read back here directly.
      BackgroundJobsConfig config = BackgroundJobsConfig.getInstance();
      List<Class<?>> all = List.of(HostMaintenanceEnabler.class, ClusterParentVmsCleaner.class,
            InternalVmSweeper.class, ParentVmRecoverer.class);
      // Names are comma-separated, the space after the comma is tolerated and case is ignored, as
      // parentvmrecoverer shows.
      assertEquals(204, send("PUT", "request/disableTasks", "InternalVmSweeper, parentvmrecoverer").statusCode());
      assertTrue(config.isTaskDisabled(InternalVmSweeper.class) && config.isTaskDisabled(ParentVmRecoverer.class));
      assertTrue(!config.isTaskDisabled(HostMaintenanceEnabler.class));
      // Enabling one task leaves the other disabled task disabled.
      assertEquals(204, send("PUT", "request/enableTasks", "ParentVmRecoverer").statusCode());
      assertTrue(config.isTaskDisabled(InternalVmSweeper.class) && !config.isTaskDisabled(ParentVmRecoverer.class));
      // an empty list means every task
      assertEquals(204, send("PUT", "request/disableTasks", "").statusCode());
      assertTrue(all.stream().allMatch(config::isTaskDisabled));
      // An empty enable list likewise turns all four tasks back on.
      assertEquals(204, send("PUT", "request/enableTasks", "").statusCode());
      assertTrue(all.stream().noneMatch(config::isTaskDisabled));
   }
}
