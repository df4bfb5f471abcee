/*
 * Runs three tests in fixed order against one JVM-wide vAPI store. Test 1 is a category and tag
 * round trip, test 2 covers error mapping and re-login, and test 3 checks the policies and tags
 * left by a provisioning job. init fills ids, a map from object name to moid, which later tests
 * use to build requests. The order matters: test 2 expects the category that test 1 created to
 * exist already. Test 3 checks that exactly the folder's parents carry the HIC tag, which the
 * golden VM tagged in test 1 under another tag must not disturb.
 */
package com.vmware.daas.cloneprep.vapisubsystem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.json;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.moids;

import java.math.BigInteger;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;
import com.vmware.cis.tagging.CategoryModel;
import com.vmware.cis.tagging.CategoryTypes;
import com.vmware.cis.tagging.TagTypes;
import com.vmware.daas.cloneprep.common.CPVapiException;
import com.vmware.daas.cloneprep.rest.TestServer;
import com.vmware.daas.cloneprep.service.ComputePolicy;
import com.vmware.daas.cloneprep.service.Deployment;
import com.vmware.daas.cloneprep.service.Feature;
import com.vmware.daas.vimclient.VimClientConfig;
import com.vmware.vapi.std.errors.Unauthenticated;
import com.vmware.vcenter.compute.PoliciesTypes;

/**
 * The vAPI subsystem against the vAPI stand-in, obtained as the program obtains it
 * (VapiSubsystemFactory.getVapiSubsystem), and compute policies in a provisioning job: the
 * service is initialized with a VC spec whose featureSet has COMPUTE_POLICY and whose
 * computePolicies are ALL, so the jobs build the policies and tag the parent VMs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VapiSubsystemTest {

   static final String URL = "https://localhost/sdk";
   static final String USER = "administrator@vsphere.local";
   static final String PASSWORD = "Vcsim-Pass1!";
   /**
    * ORs bit 0 into GENERAL's feature set. init asserts that the result supports COMPUTE_POLICY.
    */
   static final BigInteger FEATURES = Deployment.GENERAL.getFeatureSet().or(BigInteger.ONE);
   /**
    * The VC connection spec as JSON, reused in every request body. FEATURES is written as its
    * decimal string.
    */
   static final String VC = "{\"vcConnId\":{\"urlEndPoint\":\"" + URL + "\",\"userName\":\"" + USER
         + "\"},\"password\":\"" + PASSWORD + "\",\"featureSet\":" + FEATURES + ",\"computePolicies\":[\"ALL\"]}";

   /**
    * Filled once in init and keyed by name, so when a name appears twice the later putAll wins.
    */
   private static final Map<String, String> ids = new TreeMap<>();

   /**
    * POSTs an inventory job with the VC spec, adding more as extra JSON members when it is not
    * null. Any status other than 200 fails the test and shows the body.
    */
   static JsonObject inv(String job, String more) throws Exception {
      var r = TestServer.send("POST", "inventory/service/" + job, "{\"vcConnSpec\":" + VC
            + (more == null ? "" : "," + more) + "}");
      assertEquals(200, r.statusCode(), r.body());
      return json(r.body());
   }

   /**
    * Returns the name-to-moid map of the VMs in the first folderList entry for the one folder
    * asked for.
    */
   static Map<String, String> vmsIn(String folderMoid) throws Exception {
      return moids(inv("vmfolder", "\"vcFolderMoids\":[\"" + folderMoid + "\"]").getAsJsonArray("folderList")
            .get(0).getAsJsonObject().get("vms"));
   }

   /**
    * Obtains a subsystem through the factory, as the program does, with fixed URL, user, ALL
    * policies and FEATURES; only the password varies.
    */
   static IVapiSubsystem vapi(String password) throws CPVapiException {
      return VapiSubsystemFactory.getInstance().getVapiSubsystem(new VimClientConfig(URL, USER, password, true,
            null, null, EnumSet.of(ComputePolicy.ALL), FEATURES, false));
   }

   /** Initializes the service with compute policies on and reads the moids of the seed. */
   @BeforeAll
   static void init() throws Exception {
      // Guards against FEATURES losing COMPUTE_POLICY, without which the jobs in test 3 would
      // build no policies.
      assertTrue(Feature.COMPUTE_POLICY.isSupported(FEATURES));
      // Initializes the clone service with the VC spec, then the inventory service; each must
      // answer 204.
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"ngvc-vapi-1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + VC + "]}").statusCode());
      assertEquals(204, TestServer.send("POST", "inventory/service/initialize", null).statusCode());
      // Walks from root to the first datacenter to collect folder, pool and datastore moids by
      // name.
      String dc = inv("root", null).getAsJsonArray("datacenters").get(0).getAsJsonObject().get("moId")
            .getAsString();
      JsonObject d = inv("datacenter", "\"vcDatacenterMoids\":[\"" + dc + "\"]").getAsJsonArray("dcList").get(0)
            .getAsJsonObject();
      ids.putAll(moids(d.get("vmFolders")));
      ids.putAll(moids(d.get("resourcePools")));
      ids.putAll(moids(d.get("datastores")));
      // Must come after the folder puts, because it looks up the Golden Images folder's moid in
      // ids.
      ids.putAll(vmsIn(ids.get("Golden Images")));
   }

   @Test
   @Order(1)
   void categoryTagAttachAndList() throws Exception {
      // Each test obtains its own subsystem from the factory rather than sharing one field.
      IVapiSubsystem vapi = vapi(PASSWORD);
      CategoryTypes.CreateSpec cat = new CategoryTypes.CreateSpec();
      cat.setName("ngvc-test-category");
      cat.setDescription("test");
      cat.setCardinality(CategoryModel.Cardinality.SINGLE);
      cat.setAssociableTypes(Set.of("VirtualMachine"));
      // createCategory returns the new id, and the category listing must then contain it.
      String catId = vapi.createCategory(cat);
      assertTrue(vapi.getAllCategories().contains(catId));

      TagTypes.CreateSpec tag = new TagTypes.CreateSpec();
      tag.setName("ngvc-test-tag");
      tag.setDescription("test");
      tag.setCategoryId(catId);
      String tagId = vapi.createTag(tag);
      assertTrue(vapi.getAllTags().contains(tagId));

      String golden = ids.get("win10-golden");
      assertNotNull(golden);
      // After the attach, win10-golden is the only VM found for the new tag.
      vapi.attachTagToVM(tagId, golden);
      assertTrue(vapi.getTagsForVM(golden).contains(tagId));
      assertEquals(Set.of(golden), vapi.getVMsByTagIds(List.of(tagId)));
   }

   @Test
   @Order(2)
   void errorsBecomeCPVapiExceptionAndALostSessionReconnects() throws Exception {
      IVapiSubsystem vapi = vapi(PASSWORD);
      CategoryTypes.CreateSpec cat = new CategoryTypes.CreateSpec();
      cat.setName("ngvc-test-category");
      cat.setCardinality(CategoryModel.Cardinality.SINGLE);
      // The name repeats the category from test 1, so the error reports already-exists; this
      // relies on @Order.
      assertTrue(assertThrows(CPVapiException.class, () -> vapi.createCategory(cat)).isAlreadyExists());
      TagTypes.CreateSpec tag = new TagTypes.CreateSpec();
      tag.setName("orphan");
      // A category id that names no existing category, so creating a tag under it is reported as
      // not found.
      tag.setCategoryId("urn:vmomi:InventoryServiceCategory:none:GLOBAL");
      assertTrue(assertThrows(CPVapiException.class, () -> vapi.createTag(tag)).isNotFound());

      // a session that ended: the handler logs in again and the call goes through
      vapi.shutdown();
      // At least test 1's category is still listed after the handler logs in again.
      assertTrue(vapi.getAllCategories().size() >= 1);

      // a wrong password fails at login, before the handler; nothing is registered for it
      int before = VapiSubsystemFactory.getAllVapiSubsystems().size();
      // vapi("wrong") throws Unauthenticated out of the factory, and the registry size is then
      // compared with the count taken before.
      assertThrows(Unauthenticated.class, () -> vapi("wrong"));
      assertEquals(before, VapiSubsystemFactory.getAllVapiSubsystems().size());
   }

   @Test
   @Order(3)
   void provisioningTagsTheNewParentWithBothPolicies() throws Exception {
      // Request fields the provisioning body needs: win10-golden at snapshot 2, datastore1, the
      // Resources pool, and one OS_PERSISTENT disk in SeSparse format with grain size 4.
      String common = "\"masterVmSpec\":{\"vmMoId\":\"" + ids.get("win10-golden") + "\",\"snapshotId\":\"2\"},"
            + "\"storageSpec\":{\"cloneDatastoreMoIds\":[\"" + ids.get("datastore1") + "\"]},"
            + "\"computeSpec\":{\"resourcePoolMoId\":\"" + ids.get("Resources") + "\"},"
            + "\"cloneDiskSpecs\":[{\"diskType\":\"OS_PERSISTENT\",\"deltaDiskFormat\":{\"deltaDiskFormat\":"
            + "\"SeSparse\",\"grainSize\":4}}]";
      // The PUT answers 200 with the request id as a JSON string, whose quotes are stripped below.
      var r = TestServer.send("PUT", "cloneprep/clone/provision", "{\"vcConnSpec\":" + VC + ","
            + "\"parentDjoinInfo\":{\"fqdn\":\"vcsim.local\",\"computerName\":\"it-01\",\"machinePassword\":\"P@ss1\"},"
            + "\"folderName\":\"Pool1\"," + common + ",\"waitForCustomization\":true,\"singleCloneSpecs\":["
            + "{\"cloneUUID\":\"c-1\",\"cloneName\":\"pool1-1\",\"guestComputerName\":\"pool1-1\","
            + "\"machinePassword\":\"P@ss1\"}]}");
      assertEquals(200, r.statusCode(), r.body());
      String id = r.body().replace("\"", "");
      JsonObject p = null;
      // Polls up to 240 times, pausing 500 ms between polls, and stops at the first SUCCEEDED,
      // FAILED or CANCELED. If none is reached, the check below fails and shows the last progress.
      for (int i = 0; i < 240; i++) {
         p = json(TestServer.send("GET", "cloneprep/request/progress/" + id + "?hasVersion=0&waitTimeout=2000", null)
               .body());
         if (p.get("state").getAsString().matches("SUCCEEDED|FAILED|CANCELED")) {
            break;
         }
         Thread.sleep(500);
      }
      assertEquals("SUCCEEDED", p.get("state").getAsString(), p.toString());

      IVapiSubsystem vapi = vapi(PASSWORD);
      // Compares policy names as a set, so the job must have created exactly these two policies,
      // in any order.
      List<PoliciesTypes.Summary> policies = vapi.getPolicies();
      assertEquals(Set.of(VapiUtil.DISABLE_VMOTION_POLICY_NAME, VapiUtil.ALLOW_SCALE_IN_POLICY_NAME),
            policies.stream().map(PoliciesTypes.Summary::getName).collect(Collectors.toSet()), policies.toString());
      // Both policies share one HIC category and one HIC tag.
      assertEquals(List.of(VapiUtil.CATEGORY_NAME), vapi.getAllHicCategoryNames());
      assertEquals(List.of(VapiUtil.TAG_NAME), vapi.getAllHicTagNames());
      // getTagByName takes no argument. Its tag id must be the one both capabilities map to.
      String tagId = vapi.getTagByName();
      assertEquals(tagId, VapiUtil.getExistingTagForPolicy(vapi, VapiUtil.CAPABILITY_DISABLE_DRS_VMOTION));
      assertEquals(tagId, VapiUtil.getExistingTagForPolicy(vapi, VapiUtil.CAPABILITY_ALLOW_SCALE_IN));

      // the new parent by AttachVmPolicyAction; the seeded ones by the ParentVmRecoverer run at connect
      Map<String, String> parents = vmsIn(ids.get("ClonePrepParentVmFolder"));
      // Picks the first VM whose name is longer than 20 characters, relying on the seeded parents
      // having names of at most 20.
      String newParent = parents.entrySet().stream().filter(e -> e.getKey().length() > 20)
            .map(Map.Entry::getValue).findFirst().orElse(null);
      assertNotNull(newParent);
      // The new parent carries only the HIC tag, and getVMsByTagIds must return exactly the VMs in
      // the parent folder.
      assertEquals(List.of(tagId), vapi.getTagsForVM(newParent));
      assertEquals(Set.copyOf(parents.values()), vapi.getVMsByTagIds(List.of(tagId)));
   }
}
