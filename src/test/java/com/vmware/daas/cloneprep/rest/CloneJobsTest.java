/*
 * Drives a full clone lifecycle in a fixed order: prime, provision two clones, activate, resync
 * one, power changes, delete, then unprime and clean up parents. Each job is sent with a PUT. Its
 * request id is polled on the progress route until it reaches a final state. The effect is then
 * checked by listing folders through the inventory routes, or clones through the service
 * singleton. The static ids map is filled by the first test and extended by the second with the
 * Pool1 folder, so later tests depend on running after those two in the same JVM.
 */
package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vmware.daas.cloneprep.service.CloneActivationSpec;
import com.vmware.daas.cloneprep.service.CloneInfo;
import com.vmware.daas.cloneprep.service.CloneInfoSpec;
import com.vmware.daas.cloneprep.service.ClonePrepService;
import com.vmware.daas.cloneprep.service.ServiceFactory;
import com.vmware.daas.cloneprep.service.VcConfig;

/**
 * The clone jobs end to end through the running server (and, for the calls with no route, the
 * service), against the vCenter stand-in: each step follows its request to the final state and
 * then looks at the inventory. Moids are read from the inventory jobs, not assumed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class CloneJobsTest {

   /**
    * Connection spec JSON used as the vcConnSpec member of every inventory and job body and as the
    * whole body of cleanupParents; vcSpec parses it for the direct service calls.
    */
   static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"https://localhost/sdk\","
         + "\"userName\":\"administrator@vsphere.local\"},\"password\":\"Vcsim-Pass1!\"}";
   /**
    * A bare member, not a complete object: it is spliced after a comma into the prime and unprime
    * bodies, while provision and resync send a djoin info with only the fqdn.
    */
   static final String DJOIN = "\"parentDjoinInfo\":{\"fqdn\":\"vcsim.local\",\"computerName\":\"it-01\","
         + "\"machinePassword\":\"P@ss1\"}";
   /**
    * The clone specs for uuids c-1 and c-2; listClones, activate, the power calls and delete all
    * address these same two uuids.
    */
   static final String CLONES = "\"singleCloneSpecs\":[" + clone(1) + "," + clone(2) + "]";

   /**
    * Moids keyed by name, null until the first test runs; a later test run alone therefore fails
    * on its first ids.get.
    */
   private static Map<String, String> ids;

   /**
    * For i = 2 this gives uuid c-2 with VM name and guest name pool1-2, the names the Pool1 folder
    * assertions expect.
    */
   static String clone(int i) {
      return "{\"cloneUUID\":\"c-" + i + "\",\"cloneName\":\"pool1-" + i + "\",\"guestComputerName\":\"pool1-"
            + i + "\",\"machinePassword\":\"P@ss1\"}";
   }

   /**
    * Throws if the text is not a JSON object, for example a body that is a bare string or an
    * array.
    */
   public static JsonObject json(String s) {
      return JsonParser.parseString(s).getAsJsonObject();
   }

   /**
    * The more argument is raw JSON members spliced after a comma inside the same object; any
    * status other than 200 fails the test with the body as message.
    */
   static JsonObject inv(String job, String more) throws Exception {
      var r = TestServer.send("POST", "inventory/service/" + job, "{\"vcConnSpec\":" + VC
            + (more == null ? "" : "," + more) + "}");
      assertEquals(200, r.statusCode(), r.body());
      return json(r.body());
   }

   /** name -> moid of a VcBasicInfo list (null list: none). */
   public static Map<String, String> moids(JsonElement infos) {
      // A TreeMap keeps names sorted, so keySet comes out alphabetical; if two entries share a
      // name, the later moid wins.
      Map<String, String> out = new TreeMap<>();
      // A null element or a non-array value gives an empty map instead of an error.
      if (infos != null && infos.isJsonArray()) {
         for (JsonElement e : infos.getAsJsonArray()) {
            out.put(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("moId").getAsString());
         }
      }
      return out;
   }

   /** The names of the VMs in a folder. */
   static List<String> vmsIn(String folderMoid) throws Exception {
      // Lists one folder and takes the first folderList entry; the names come back sorted because
      // moids builds a TreeMap, so callers can compare with ordered lists.
      JsonObject f = inv("vmfolder", "\"vcFolderMoids\":[\"" + folderMoid + "\"]").getAsJsonArray("folderList")
            .get(0).getAsJsonObject();
      return new ArrayList<>(moids(f.get("vms")).keySet());
   }

   /** Initializes ClonePrep (out-of-band AD) and reads the moids of the seed: folders, pools, datastores, golden VM. */
   static Map<String, String> init() throws Exception {
      // ClonePrep is initialized first and the inventory service second; both must answer 204.
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"ngvc-test-1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + VC + "]}").statusCode());
      assertEquals(204, TestServer.send("POST", "inventory/service/initialize", null).statusCode());
      // The first datacenter of the root answer is the one all moids are read from.
      String dc = inv("root", null).getAsJsonArray("datacenters").get(0).getAsJsonObject().get("moId")
            .getAsString();
      JsonObject d = inv("datacenter", "\"vcDatacenterMoids\":[\"" + dc + "\"]").getAsJsonArray("dcList").get(0)
            .getAsJsonObject();
      // Folders, pools and datastores share one map keyed by name, so a later putAll overwrites an
      // equal name from an earlier kind.
      Map<String, String> m = new TreeMap<>();
      m.putAll(moids(d.get("vmFolders")));
      m.putAll(moids(d.get("resourcePools")));
      m.putAll(moids(d.get("datastores")));
      // The VMs of the Golden Images folder are added so common can find win10-golden by name.
      JsonObject golden = inv("vmfolder", "\"vcFolderMoids\":[\"" + m.get("Golden Images") + "\"]")
            .getAsJsonArray("folderList").get(0).getAsJsonObject();
      m.putAll(moids(golden.get("vms")));
      // The parentMoid of Golden Images is stored under vm; provision lists that folder and finds
      // Pool1 among its subFolders.
      m.put("vm", golden.get("parentMoid").getAsString());
      return m;
   }

   /** The master, storage, compute and disk parts of the priming, provisioning and unpriming specs. */
   static String common(Map<String, String> m, String master) {
      // Returns members without braces, for splicing into a larger object. With masterVmSpec the
      // disk list key is cloneDiskSpecs; with any other name, such as newMasterVmSpec, it is
      // diskSpecs.
      return "\"" + master + "\":{\"vmMoId\":\"" + m.get("win10-golden") + "\",\"snapshotId\":\"2\"},"
            + "\"storageSpec\":{\"cloneDatastoreMoIds\":[\"" + m.get("datastore1") + "\"]},"
            + "\"computeSpec\":{\"resourcePoolMoId\":\"" + m.get("Resources") + "\"},"
            + "\"" + (master.equals("masterVmSpec") ? "cloneDiskSpecs" : "diskSpecs") + "\":[{\"diskType\":"
            + "\"OS_PERSISTENT\",\"deltaDiskFormat\":{\"deltaDiskFormat\":\"SeSparse\",\"grainSize\":4}}]";
   }

   /** Sends a job and follows its request to the final state, which it returns (the progress). */
   static JsonObject run(String path, String body) throws Exception {
      // The 200 body is the request id as a JSON string, so its quotes are stripped before
      // polling.
      var r = TestServer.send("PUT", "cloneprep/" + path, body);
      assertEquals(200, r.statusCode(), r.body());
      return follow(r.body().replace("\"", ""));
   }

   static JsonObject follow(String id) throws Exception {
      // Up to 240 rounds with a 500 ms sleep each, so at least 120 s of sleeping plus each round's
      // wait of up to 2000 ms before giving up.
      for (int i = 0; i < 240; i++) {
         JsonObject p = json(TestServer.send("GET", "cloneprep/request/progress/" + id + "?hasVersion=0&waitTimeout=2000",
               null).body());
         String state = p.get("state").getAsString();
         // Only these three states end the loop; a FAILED or CANCELED end is returned too, and
         // succeeds then reports it.
         if (state.equals("SUCCEEDED") || state.equals("FAILED") || state.equals("CANCELED")) {
            return p;
         }
         Thread.sleep(500);
      }
      throw new AssertionError("request " + id + " did not end");
   }

   static void succeeds(JsonObject progress) {
      // The whole progress object is the failure message, so a failed job shows its error details.
      assertEquals("SUCCEEDED", progress.get("state").getAsString(), progress.toString());
   }

   static String prefixed(List<String> names, String prefix) {
      // Returns the first matching name or null; callers assert that it is not null.
      return names.stream().filter(n -> n.startsWith(prefix)).findFirst().orElse(null);
   }

   static VcConfig.VcConnectionSpec vcSpec() {
      // Parses the same JSON as VC into the service's own connection spec type.
      return new Gson().fromJson(VC, VcConfig.VcConnectionSpec.class);
   }

   /** clone uuid -> "powerState customizationState", through the service (no route). */
   static Map<String, String> listClones() throws Exception {
      // Goes through the service singleton, not HTTP, for c-1 and c-2 only, with extended info.
      CloneInfoSpec spec = new CloneInfoSpec();
      spec.vcConnSpec = vcSpec();
      spec.cloneUUIDs = new String[] { "c-1", "c-2" };
      spec.requestExtendedInfo = true;
      // Values join power state and customization state with a space, e.g. POWERED_ON success; a
      // clone the service no longer returns has no key at all.
      Map<String, String> out = new TreeMap<>();
      for (CloneInfo info : ServiceFactory.getInstance().getCloneService().listClones(spec)) {
         out.put(info.cloneUUID, info.powerState + " " + info.customizationState);
      }
      return out;
   }

   @Test
   @Order(1)
   void primeMakesTheInternalVms() throws Exception {
      // Fills the shared map that every later test reads.
      ids = init();
      succeeds(run("resource/prime", "{\"vcConnSpec\":" + VC + "," + DJOIN + "," + common(ids, "masterVmSpec") + "}"));
      // A template VM whose name starts with cp-template- must now exist in the internal template
      // folder.
      assertTrue(prefixed(vmsIn(ids.get("ClonePrepInternalTemplateFolder")), "cp-template-") != null);
      // the seeded replicas are there too; a new one has a uuid in its name
      assertTrue(vmsIn(ids.get("ClonePrepReplicaVmFolder")).stream().anyMatch(n -> n.length() > 20));
   }

   @Test
   @Order(2)
   void provisionMakesTwoRunningClonesFromANewParent() throws Exception {
      // The folder is given by name, not moid, so its moid is looked up afterwards.
      JsonObject p = run("clone/provision", "{\"vcConnSpec\":" + VC + ",\"parentDjoinInfo\":{\"fqdn\":\"vcsim.local\"},"
            + "\"folderName\":\"Pool1\"," + common(ids, "masterVmSpec") + ",\"waitForCustomization\":true," + CLONES + "}");
      succeeds(p);
      // successCount counts the clones made, two here.
      assertEquals(2, p.get("successCount").getAsInt());
      JsonObject vmRoot = inv("vmfolder", "\"vcFolderMoids\":[\"" + ids.get("vm") + "\"]")
            .getAsJsonArray("folderList").get(0).getAsJsonObject();
      // Pool1 is found among the subfolders of the VM root folder and saved for the resync and
      // delete tests.
      ids.put("Pool1", moids(vmRoot.get("subFolders")).get("Pool1"));
      // vmsIn returns sorted names, so this comparison does not depend on the order the server
      // answers in.
      assertEquals(List.of("pool1-1", "pool1-2"), vmsIn(ids.get("Pool1")));
      // A parent VM whose name is longer than 20 characters must now be in the parent folder.
      assertTrue(vmsIn(ids.get("ClonePrepParentVmFolder")).stream().anyMatch(n -> n.length() > 20));
      assertEquals(Map.of("c-1", "POWERED_ON success", "c-2", "POWERED_ON success"), listClones());
   }

   @Test
   @Order(3)
   void activateLeavesRunningClonesOn() throws Exception {
      // Activating clones that are already on must leave both powered on with customization
      // success.
      succeeds(run("clone/activate", "{\"vcConnSpec\":" + VC + ",\"cloneUUIDs\":[\"c-1\",\"c-2\"]}"));
      assertEquals(Map.of("c-1", "POWERED_ON success", "c-2", "POWERED_ON success"), listClones());
   }

   @Test
   @Order(4)
   void resyncReplacesTheClone() throws Exception {
      // The moid of pool1-1 before resync is kept so a replacement VM can be told from the same
      // VM.
      String before = moids(inv("vmfolder", "\"vcFolderMoids\":[\"" + ids.get("Pool1") + "\"]")
            .getAsJsonArray("folderList").get(0).getAsJsonObject().get("vms")).get("pool1-1");
      // Resync names the master newMasterVmSpec, so common emits diskSpecs; the folder is given by
      // moid, and only clone 1 is resynced.
      succeeds(run("clone/resync", "{\"vcConnSpec\":" + VC + ",\"parentDjoinInfo\":{\"fqdn\":\"vcsim.local\"},"
            + "\"folderMoid\":\"" + ids.get("Pool1") + "\"," + common(ids, "newMasterVmSpec")
            + ",\"waitForCustomization\":true,\"singleCloneSpecs\":[" + clone(1) + "]}"));
      String after = moids(inv("vmfolder", "\"vcFolderMoids\":[\"" + ids.get("Pool1") + "\"]")
            .getAsJsonArray("folderList").get(0).getAsJsonObject().get("vms")).get("pool1-1");
      // The VM named pool1-1 must exist under a different moid, so it was replaced rather than
      // changed in place.
      assertTrue(after != null && !after.equals(before), before + " -> " + after);
      // The resync folder must be empty once the job has ended.
      assertEquals(List.of(), vmsIn(ids.get("ClonePrepResyncVmFolder")));
      assertEquals("POWERED_ON success", listClones().get("c-1"));
   }

   @Test
   @Order(5)
   void powerOperationsWithNoRoute() throws Exception {
      // These power calls go straight to the service; each returns a request id that follow polls
      // exactly like an HTTP job.
      ClonePrepService svc = ServiceFactory.getInstance().getCloneService();
      CloneActivationSpec spec = new CloneActivationSpec();
      spec.vcConnSpec = vcSpec();
      spec.cloneUUIDs = new String[] { "c-1" };
      // Shutdown and restart act on c-1 only, so c-2 stays on until the power-off below.
      succeeds(follow(svc.shutdownClones(spec, null)));
      assertEquals("POWERED_OFF success", listClones().get("c-1"));
      succeeds(follow(svc.restartClones(spec, null)));
      assertEquals("POWERED_ON success", listClones().get("c-1"));
      // Widened to both clones for power-off; the activate that follows turns both back on over
      // HTTP.
      spec.cloneUUIDs = new String[] { "c-1", "c-2" };
      succeeds(follow(svc.powerOffClones(spec, null)));
      assertEquals(Map.of("c-1", "POWERED_OFF success", "c-2", "POWERED_OFF success"), listClones());
      succeeds(run("clone/activate", "{\"vcConnSpec\":" + VC + ",\"cloneUUIDs\":[\"c-1\",\"c-2\"]}"));
      assertEquals(Map.of("c-1", "POWERED_ON success", "c-2", "POWERED_ON success"), listClones());
   }

   @Test
   @Order(6)
   void deleteRemovesTheClones() throws Exception {
      // After delete, Pool1 must hold no VMs and listClones must give no entries.
      succeeds(run("clone/delete", "{\"vcConnSpec\":" + VC + ",\"cloneUUIDs\":[\"c-1\",\"c-2\"]}"));
      assertEquals(List.of(), vmsIn(ids.get("Pool1")));
      assertEquals(Map.of(), listClones());
   }

   @Test
   @Order(7)
   void unprimeThenCleanupParents() throws Exception {
      // Unprime reuses the master, storage, compute and domain-join parts sent to prime.
      succeeds(run("resource/unprime", "{\"vcConnSpec\":" + VC + "," + DJOIN + "," + common(ids, "masterVmSpec") + "}"));
      // cleanupParents takes the bare connection spec as its whole body, not wrapped in
      // vcConnSpec.
      succeeds(run("resource/cleanupParents", VC));
      // After cleanup the parent folder must hold no VMs.
      assertEquals(List.of(), vmsIn(ids.get("ClonePrepParentVmFolder")));
      // the internal template and the replicas stay (the sweeper removes unused ones later)
      assertTrue(prefixed(vmsIn(ids.get("ClonePrepInternalTemplateFolder")), "cp-template-") != null);
   }
}
