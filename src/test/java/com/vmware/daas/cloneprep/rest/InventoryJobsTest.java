/*
 * Checks ClonePrep initialize and each inventory route through the HTTP server. The routes covered
 * are root, datacenter, folder, VM, datastore, network, compute, folder create and delete, an
 * unknown moid, a wrong password, and teardown followed by initialize again. No test keeps mutable
 * state in fields: each calls datacenter, which redoes both initializes with the working
 * connection. The wrong-password test leaves the service initialized with bad credentials, and the
 * last test's datacenter call initializes again with the working one.
 */
package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * ClonePrep initialize and the inventory jobs through the running server, against the vCenter
 * stand-in's seed (vcenter-inventory.json). Moids are read from the answers, not assumed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InventoryJobsTest {

   /**
    * %s takes the password: GOOD fills in the working one, and the wrong-password test fills in
    * another.
    */
   private static final String CONN = "{\"vcConnId\":{\"urlEndPoint\":\"https://localhost/sdk\","
         + "\"userName\":\"administrator@vsphere.local\"},\"password\":\"%s\"}";
   /**
    * The working connection spec, used in every inventory body built by inv.
    */
   private static final String GOOD = String.format(CONN, "Vcsim-Pass1!");

   /**
    * Returns the raw response so tests can check error statuses; ok performs the 200 check.
    */
   private static HttpResponse<String> inv(String job, String moreJson) throws Exception {
      return TestServer.send("POST", "inventory/service/" + job,
            "{\"vcConnSpec\":" + GOOD + (moreJson == null ? "" : "," + moreJson) + "}");
   }

   private static JsonObject ok(HttpResponse<String> r) {
      // Any other status fails with the body as message before the body is parsed as an object.
      assertEquals(200, r.statusCode(), r.body());
      return JsonParser.parseString(r.body()).getAsJsonObject();
   }

   static JsonObject datacenter() throws Exception {
      // Both initialize calls must answer 204; then the first datacenter from root is fetched and
      // its single dcList entry returned.
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"c1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + GOOD + "]}").statusCode());
      assertEquals(204, TestServer.send("POST", "inventory/service/initialize", null).statusCode());
      JsonObject root = ok(inv("root", null));
      String dc = root.getAsJsonArray("datacenters").get(0).getAsJsonObject().get("moId").getAsString();
      return ok(inv("datacenter", "\"vcDatacenterMoids\":[\"" + dc + "\"]"))
            .getAsJsonArray("dcList").get(0).getAsJsonObject();
   }

   /** moId of the entry named name in a list of VcBasicInfo. */
   private static String moid(JsonArray infos, String name) {
      // Linear search by exact name returning the first match; a missing name fails the test with
      // the whole list in the message.
      for (JsonElement e : infos) {
         if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
            return e.getAsJsonObject().get("moId").getAsString();
         }
      }
      throw new AssertionError(name + " not in " + infos);
   }

   private static List<String> names(JsonArray infos) {
      // Keeps the server's order, so list assertions check order as well as content.
      List<String> out = new ArrayList<>();
      for (JsonElement e : infos) {
         out.add(e.getAsJsonObject().get("name").getAsString());
      }
      return out;
   }

   @Test
   @Order(1)
   void rootAndDatacenter() throws Exception {
      JsonObject dc = datacenter();
      assertEquals("Datacenter", dc.get("name").getAsString());
      // The expected names are compared as ordered lists, so a change in the order the server
      // answers in fails the test.
      assertEquals(List.of("datastore1", "datastore2"), names(dc.getAsJsonArray("datastores")));
      assertEquals(List.of("VDI-PortGroup"), names(dc.getAsJsonArray("networks")));
      assertEquals(List.of("Resources", "Desktops"), names(dc.getAsJsonArray("resourcePools")));
      assertTrue(names(dc.getAsJsonArray("vmFolders")).contains("ClonePrepParentVmFolder"), dc.toString());
   }

   @Test
   @Order(2)
   void vmFolderAndVm() throws Exception {
      // The VM moid is found by name inside the Golden Images folder, not assumed.
      String golden = moid(datacenter().getAsJsonArray("vmFolders"), "Golden Images");
      JsonObject folder = ok(inv("vmfolder", "\"vcFolderMoids\":[\"" + golden + "\"]"))
            .getAsJsonArray("folderList").get(0).getAsJsonObject();
      String vmMoid = moid(folder.getAsJsonArray("vms"), "win10-golden");
      JsonObject vm = ok(inv("vm", "\"vcVmMoids\":[\"" + vmMoid + "\"]"))
            .getAsJsonArray("vmList").get(0).getAsJsonObject();
      // vmPath runs from the datacenter through its vm folder down to the VM name.
      assertEquals("/Datacenter/vm/Golden Images/win10-golden", vm.get("vmPath").getAsString());
      assertEquals("50000000-0000-4000-8000-000000000001", vm.get("instanceUuid").getAsString());
      assertEquals(List.of("base", "horizon-ready"), names(vm.getAsJsonArray("snapshots")));
   }

   @Test
   @Order(3)
   void datastoreNetworkAndCompute() throws Exception {
      JsonObject dc = datacenter();
      JsonObject ds = ok(inv("datastore", "\"vcDatastoreMoids\":[\"" + moid(dc.getAsJsonArray("datastores"),
            "datastore2") + "\"]")).getAsJsonArray("dsList").get(0).getAsJsonObject();
      // Capacity and free space are read as doubles in GB.
      assertEquals(1024.0, ds.get("capacityInGB").getAsDouble());
      assertEquals(256.0, ds.get("freeSpaceInGB").getAsDouble());
      assertTrue(ds.get("isShared").getAsBoolean());
      JsonObject nw = ok(inv("network", "\"vcNetworkMoids\":[\"" + moid(dc.getAsJsonArray("networks"),
            "VDI-PortGroup") + "\"]")).getAsJsonArray("nwList").get(0).getAsJsonObject();
      assertEquals("DSwitch-VDI", nw.get("vSwitchName").getAsString());
      assertEquals(64, nw.get("capacity").getAsInt());
      // The Desktops resource pool moid is sent as a compute-resource moid; the answer names its
      // cluster and lists two hosts.
      JsonObject cr = ok(inv("compute", "\"vcComputeResourceMoids\":[\"" + moid(dc.getAsJsonArray(
            "resourcePools"), "Desktops") + "\"]")).getAsJsonArray("crList").get(0).getAsJsonObject();
      assertEquals("Cluster", cr.get("clusterName").getAsString());
      assertEquals(2, cr.getAsJsonArray("hosts").size());
   }

   @Test
   @Order(4)
   void createThenDeleteVmFolder() throws Exception {
      // Takes the first VM folder of the datacenter and reads its parentMoid, which serves both as
      // the parent for creation and as the folder listed afterwards.
      String vmRoot = datacenter().get("vmFolders").getAsJsonArray().get(0).getAsJsonObject()
            .get("moId").getAsString();
      String parent = ok(inv("vmfolder", "\"vcFolderMoids\":[\"" + vmRoot + "\"]"))
            .getAsJsonArray("folderList").get(0).getAsJsonObject().get("parentMoid").getAsString();
      // the datacenter's vm folder is the parent of its top-level folders
      String list = "\"vcFolderMoids\":[\"" + parent + "\"]";
      // Create answers 200 with an object whose moid field is the new folder.
      JsonObject created = ok(inv("vmfolder/create", "\"parentFolderMoid\":\"" + parent
            + "\",\"folderName\":\"Pool-A\""));
      String made = created.get("moid").getAsString();
      JsonObject after = ok(inv("vmfolder", list)).getAsJsonArray("folderList").get(0).getAsJsonObject();
      assertEquals(made, moid(after.getAsJsonArray("subFolders"), "Pool-A"));
      // A second create with the same name under the same parent must answer 500 with an
      // already-exists message.
      HttpResponse<String> dup = inv("vmfolder/create", "\"parentFolderMoid\":\"" + parent
            + "\",\"folderName\":\"Pool-A\"");
      assertTrue(dup.statusCode() == 500 && dup.body().contains("already exists"), dup.body());
      // Delete answers 204; the listing after it must no longer name Pool-A.
      assertEquals(204, inv("vmfolder/delete", "\"folderMoid\":\"" + made + "\"").statusCode());
      after = ok(inv("vmfolder", list)).getAsJsonArray("folderList").get(0).getAsJsonObject();
      assertTrue(!names(after.getAsJsonArray("subFolders")).contains("Pool-A"), after.toString());
   }

   @Test
   @Order(5)
   void unknownMoidGetsTheFault() throws Exception {
      // Initializes with the working connection before asking for a VM moid that the inventory
      // does not hold.
      datacenter();
      HttpResponse<String> r = inv("vm", "\"vcVmMoids\":[\"vm-999\"]");
      assertEquals(500, r.statusCode());
      // The fault body carries its type and the managed object reference of the missing VM.
      assertTrue(r.body().contains("\"errorType\":\"InventoryServiceFault\"")
            && r.body().contains("vim.VirtualMachine:vm-999"), r.body());
   }

   @Test
   @Order(6)
   void wrongPasswordIsLoggedAtInitializeAndRefusedLater() throws Exception {
      // The same connection with a different password.
      String bad = String.format(CONN, "wrong-pw");
      // Initialize still answers 204 with the bad password; the refusal only shows on later calls.
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"c1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + bad + "]}").statusCode());
      // An inventory query and a job both answer 500 with Invalid VC login.
      HttpResponse<String> r = TestServer.send("POST", "inventory/service/root", "{\"vcConnSpec\":" + bad + "}");
      assertEquals(500, r.statusCode());
      assertTrue(r.body().contains("Invalid VC login"), r.body());
      // The job body is the bare connection spec; a 500 means no request id was returned.
      HttpResponse<String> job = TestServer.send("PUT", "cloneprep/resource/cleanupParents", bad);
      assertTrue(job.statusCode() == 500 && job.body().contains("Invalid VC login"), job.body());
   }

   @Test
   @Order(7)
   void shutdownVcAndTeardownThenInitializeAgain() throws Exception {
      // Shuts the VC connection down and checks that datacenter works again, then tears down the
      // whole service with DELETE and checks that a fresh initialize brings back the same
      // datacenter.
      datacenter();
      assertEquals(204, TestServer.send("PUT", "cloneprep/shutdownvc", GOOD).statusCode());
      datacenter();
      assertEquals(204, TestServer.send("DELETE", "cloneprep/service", null).statusCode());
      assertEquals("Datacenter", datacenter().get("name").getAsString());
   }
}
