package com.vmware.daas.cloneprep.rest;

import static com.vmware.daas.cloneprep.rest.CloneJobsTest.VC;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.common;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.moids;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.run;
import static com.vmware.daas.cloneprep.rest.CloneJobsTest.succeeds;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InternalVimService;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.VirtualMachinePowerState;
import com.vmware.vim25hic.VirtualMachineRuntimeInfo;

/**
 * The background jobs on their own triggers, with the intervals shortened by a properties file
 * (background-jobs.properties): an admin's changes made straight on the vCenter stand-in (as with
 * the vSphere client) and what the jobs do about them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CloneBackgroundJobsTest {

   private static Map<String, String> ids;
   private static VcHelper vc;
   private static InternalVimPortType port;
   private static ServiceContent content;
   private static String parent;

   @BeforeAll
   static void shortIntervals() throws Exception {
      // Must be set before init() so the shortened intervals apply. getResource only converts to a
      // path when the resource is a plain file, not inside a jar.
      System.setProperty("cloneprep.config.properties",
            Paths.get(CloneBackgroundJobsTest.class.getResource("/background-jobs.properties").toURI()).toString());
      // the sweeper and the recoverer would act on VMs still being made: off until their turn
      tasks("disableTasks", "InternalVmSweeper,ParentVmRecoverer");
      ids = CloneJobsTest.init();
      vc = new VcHelper();
      vc.connect("https://localhost/sdk", "administrator@vsphere.local", "Vcsim-Pass1!");
      port = new InternalVimService().getInternalVimPort();
      content = port.retrieveServiceContent(VcHelper.buildMor("ServiceInstance", "ServiceInstance"));
      // A raw port session is used for the admin actions that VcHelper does not wrap, such as
      // powering off and moving into a folder.
      port.login(content.getSessionManager(), "administrator@vsphere.local", "Vcsim-Pass1!", null);
   }

   static void tasks(String what, String names) throws Exception {
      assertEquals(204, TestServer.send("PUT", "cloneprep/request/" + what, names).statusCode());
   }

   /** Provisions clone c-i into Pool1; the final state of the request. */
   static String provision(int i) throws Exception {
      return provision(i, VC);
   }

   static String provision(int i, String vcSpec) throws Exception {
      return run("clone/provision", "{\"vcConnSpec\":" + vcSpec + ",\"parentDjoinInfo\":{\"fqdn\":\"vcsim.local\"},"
            + "\"folderName\":\"Pool1\"," + common(ids, "masterVmSpec")
            + ",\"waitForCustomization\":true,\"singleCloneSpecs\":[" + CloneJobsTest.clone(i) + "]}").get("state").getAsString();
   }

   /** Our VMs (uuid in the name) of a ClonePrep folder: name -> moid. */
   static Map<String, String> ours(String folder) throws Exception {
      Map<String, String> m = moids(CloneJobsTest.inv("vmfolder", "\"vcFolderMoids\":[\"" + ids.get(folder) + "\"]")
            .getAsJsonArray("folderList").get(0).getAsJsonObject().get("vms"));
      // Seeded VMs have names shorter than 20 characters. Ours carry a uuid and are longer.
      m.keySet().removeIf(n -> n.length() < 20);
      return m;
   }

   static VirtualMachineRuntimeInfo runtime(String moid) throws Exception {
      return vc.getVmRuntime(moid);
   }

   static void waitFor(String what, Callable<Boolean> condition) throws Exception {
      waitFor(what, 60, condition);
   }

   /**
    * Polls every 500 ms for seconds * 2 tries: 60 gives 120 tries, about a minute plus the time
    * each check takes. An exception from the condition is not retried.
    */
   static void waitFor(String what, int seconds, Callable<Boolean> condition) throws Exception {
      for (int i = 0; i < seconds * 2; i++) {
         if (condition.call()) {
            return;
         }
         Thread.sleep(500);
      }
      throw new AssertionError("not in time: " + what);
   }

   static ManagedObjectReference host(String name) throws Exception {
      return entity("HostSystem", name);
   }

   static ManagedObjectReference entity(String type, String name) throws Exception {
      for (ObjectContent oc : vc.getInventory(vc.getRootFolder(), new String[] { type })) {
         if (name.equals(VcHelper.getObjectContentProps(oc).get("name"))) {
            return oc.getObj();
         }
      }
      throw new AssertionError(name);
   }

   /**
    * Only the first custom field of the host is read, cast to a string value. The result is null
    * when the host has none.
    */
   static String maintenance(ManagedObjectReference host) throws Exception {
      ObjectContent oc = vc.retrieveSingleObject(host, new String[] { "value" });
      for (CustomFieldValue v : ((ArrayOfCustomFieldValue) VcHelper.getObjectContentProps(oc).get("value"))
            .getCustomFieldValue()) {
         return ((CustomFieldStringValue) v).getValue();
      }
      return null;
   }

   /** An admin powers the parent off (unprotecting it first, as IcUnprotect does). */
   static void powerOffParent() throws Exception {
      // The parent's power-off method has to be enabled first, otherwise the call is refused.
      vc.enableMethods(List.of(VcHelper.buildMor("VirtualMachine", parent)), List.of("PowerOffVM_Task"));
      port.powerOffVMTask(VcHelper.buildMor("VirtualMachine", parent));
      // The assertion right after the task call relies on the power state having already changed.
      assertEquals(VirtualMachinePowerState.POWERED_OFF, runtime(parent).getPowerState());
   }

   static boolean frozenAndOn() throws Exception {
      VirtualMachineRuntimeInfo rt = runtime(parent);
      // isInstantCloneFrozen may be null, which counts as not frozen.
      return rt.getPowerState() == VirtualMachinePowerState.POWERED_ON && Boolean.TRUE.equals(rt.isInstantCloneFrozen());
   }

   @Test
   @Order(1)
   void hostMaintenanceFieldIsAnsweredOnConnect() throws Exception {
      // the seed asks for maintenance of esx-02 (1); the enabler swept it and says it is ready (2)
      waitFor("esx-02 ready for maintenance", () -> "2".equals(maintenance(host("esx-02.vcsim.local"))));
      succeeds(run("resource/prime", "{\"vcConnSpec\":" + VC + "," + CloneJobsTest.DJOIN + "," + common(ids, "masterVmSpec") + "}"));
      assertEquals("SUCCEEDED", provision(1));
      // parent is shared by the later tests, which is why the class runs in @Order and this test
      // must run first.
      parent = ours("ClonePrepParentVmFolder").values().iterator().next();
      assertTrue(frozenAndOn());
   }

   @Test
   @Order(2)
   void specificParentVmRecovererAfterAFailedClone() throws Exception {
      powerOffParent();
      // the instant clone fails on the powered-off parent, which the recoverer then powers on
      assertEquals("FAILED", provision(2));
      waitFor("parent recovered", CloneBackgroundJobsTest::frozenAndOn);
      assertEquals("SUCCEEDED", provision(2));
   }

   /** ClonePrep lets go of the vCenter and connects again: a full cache load, and the jobs that start on connect. */
   static void reconnect() throws Exception {
      assertEquals(204, TestServer.send("PUT", "cloneprep/shutdownvc", VC).statusCode());
      CloneJobsTest.init();
   }

   /** The vCenter with parents disabled: clones without parent VMs, but on a cluster whose SkipMaintenance is 1. */
   static final String VC_NO_PARENTS = VC.substring(0, VC.length() - 1) + ",\"parentsDisabled\":true}";

   @Test
   @Order(3)
   void parentVmRecovererPowersOnAndMovesBack() throws Exception {
      tasks("enableTasks", "ParentVmRecoverer");
      powerOffParent();
      waitFor("parent powered on again", CloneBackgroundJobsTest::frozenAndOn);
      port.moveIntoFolderTask(VcHelper.buildMor("Folder", ids.get("vm")), List.of(VcHelper.buildMor("VirtualMachine", parent)));
      // The cache does not see this move until the inventory is loaded again.
      assertTrue(!ours("ClonePrepParentVmFolder").containsValue(parent));
      // the cache sees the move when it loads the inventory again, and the recoverer runs on connect
      reconnect();
      waitFor("parent moved back", () -> ours("ClonePrepParentVmFolder").containsValue(parent));
   }

   @Test
   @Order(4)
   void hostMaintenanceSweepsTheParentsOfTheHost() throws Exception {
      ManagedObjectReference esx01 = host("esx-01.vcsim.local");
      vc.setCustomValue(esx01, "InstantClone.Maintenance", "1");
      reconnect();
      // Both must hold: the parent folder is empty and the host reports 2.
      waitFor("parents of esx-01 swept", () -> ours("ClonePrepParentVmFolder").isEmpty() && "2".equals(maintenance(esx01)));
      // the admin ends the maintenance
      vc.setCustomValue(esx01, "InstantClone.Maintenance", "");
      reconnect();
   }

   @Test
   @Order(5)
   void clusterParentVmsCleanerWhenTheClusterGoesBackToNoParents() throws Exception {
      // the field ClonePrep made on connect; the admin sets it on the cluster, as with the vSphere client
      ManagedObjectReference cluster = entity("ClusterComputeResource", "Cluster");
      vc.setCustomValue(cluster, "InstantClone.SkipMaintenance", "1");
      // The vCenter is released and connected again with the no-parents spec so the subsystem
      // picks up parentsDisabled.
      assertEquals(204, TestServer.send("PUT", "cloneprep/shutdownvc", VC).statusCode());
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"ngvc-test-1\","
            + "\"outOfBandAdOperation\":true,\"vcConnectionSpecList\":[" + VC_NO_PARENTS + "]}").statusCode());
      // SkipMaintenance 1: this cluster still gets a parent (next to the seed's four, on the same hosts)
      List<String> before = parentsOnVc();
      // None of our parents exist yet; the names listed are only the seeded ones.
      assertTrue(before.stream().noneMatch(n -> n.length() > 20), before.toString());
      assertEquals("SUCCEEDED", provision(3, VC_NO_PARENTS));
      assertEquals(before.size() + 1, parentsOnVc().size());
      // the admin sets it back; the next cache refresh (a minute) sees the change and the cleaner sweeps
      // every parent VM on the cluster's hosts
      vc.setCustomValue(cluster, "InstantClone.SkipMaintenance", "0");
      // The longer 150 s wait covers the cache refresh of about a minute plus the sweep.
      waitFor("parents of the cluster swept", 150, () -> parentsOnVc().isEmpty());
   }

   /**
    * The names of the VMs in the ClonePrepParentVmFolder, read on the vCenter (not through the jobs: each
    * job's VC spec sets the subsystem's parentsDisabled, so a spec without it would turn it off again).
    */
   static List<String> parentsOnVc() throws Exception {
      List<String> names = new ArrayList<>();
      for (ObjectContent oc : vc.getInventory(VcHelper.buildMor("Folder", ids.get("ClonePrepParentVmFolder")),
            new String[] { "VirtualMachine" })) {
         names.add(String.valueOf(VcHelper.getObjectContentProps(oc).get("name")));
      }
      return names;
   }

   @Test
   @Order(6)
   void internalVmSweeperRemovesWhatUnprimeLeftUnused() throws Exception {
      // c-3 is the clone made in order 5.
      succeeds(run("clone/delete", "{\"vcConnSpec\":" + VC + ",\"cloneUUIDs\":[\"c-1\",\"c-2\",\"c-3\"]}"));
      succeeds(run("resource/unprime", "{\"vcConnSpec\":" + VC + "," + CloneJobsTest.DJOIN + "," + common(ids, "masterVmSpec") + "}"));
      // Unprime leaves one replica behind until the sweeper runs.
      assertEquals(1, ours("ClonePrepReplicaVmFolder").size());
      // The sweeper was disabled in setup and is only enabled now.
      tasks("enableTasks", "InternalVmSweeper");
      waitFor("internal VMs swept", () -> ours("ClonePrepReplicaVmFolder").isEmpty()
            && ours("ClonePrepInternalTemplateFolder").isEmpty());
   }
}
