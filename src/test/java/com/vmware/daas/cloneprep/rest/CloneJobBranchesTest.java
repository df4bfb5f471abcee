package com.vmware.daas.cloneprep.rest;

import static com.vmware.daas.cloneprep.rest.CloneJobsTest.VC;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vim25hic.Event;
import com.vmware.vim25hic.InternalVimPortType;
import com.vmware.vim25hic.InternalVimService;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ServiceContent;
import com.vmware.vim25hic.VirtualMachinePowerState;

/**
 * The clone job branches that reach vCenter operations the main path does not: a sysprep prime
 * (masterVmSpec.customizationType "sysprep") readies the new replica for sysprep, reads the
 * named spec from the CustomizationSpecManager, has vCenter customize the replica with it (the
 * domain reset to the workgroup) and waits for the guest to run it and shut down.
 */
class CloneJobBranchesTest {

   @Test
   void sysprepPrimeCustomizesTheReplicaWithTheNamedSpec() throws Exception {
      Map<String, String> ids = CloneJobsTest.init();
      // The replace only matches if masterVmSpec ends exactly with "snapshotId":"2"}. Otherwise it
      // does nothing and the prime runs without sysprep.
      String master = CloneJobsTest.common(ids, "masterVmSpec").replace("\"snapshotId\":\"2\"}",
            "\"snapshotId\":\"2\",\"customizationType\":\"sysprep\",\"customizationSpecName\":\"win10-sysprep\"}");
      CloneJobsTest.succeeds(CloneJobsTest.run("resource/prime", "{\"vcConnSpec\":" + VC + ","
            + CloneJobsTest.DJOIN + "," + master + "}"));

      Map<String, String> replicas = CloneJobsTest.moids(CloneJobsTest.inv("vmfolder", "\"vcFolderMoids\":[\""
            + ids.get("ClonePrepReplicaVmFolder") + "\"]").getAsJsonArray("folderList").get(0).getAsJsonObject()
            .get("vms"));
      replicas.keySet().removeIf(n -> n.length() < 20); // the seeded ones
      assertEquals(1, replicas.size(), replicas.toString());
      String name = replicas.keySet().iterator().next();
      ManagedObjectReference replica = VcHelper.buildMor("VirtualMachine", replicas.get(name));

      VcHelper vc = new VcHelper();
      vc.connect("https://localhost/sdk", "administrator@vsphere.local", "Vcsim-Pass1!");
      // These property paths select single extraConfig entries by key.
      String state = "config.extraConfig[\"guestinfo.replica.customizationState\"].value";
      String flags = "config.extraConfig[\"guestinfo.AgentCustomizationFlags\"].value";
      Map<String, Object> props = VcHelper.getObjectContentProps(vc.retrieveSingleObject(replica,
            new String[] { "runtime.powerState", state, flags, "config.extraConfig[\"cloneprep.master.metadata\"].value" }));
      // The replica is off because the guest shut down after running sysprep.
      assertEquals(VirtualMachinePowerState.POWERED_OFF, props.get("runtime.powerState"));
      assertEquals("success", props.get(state));
      assertEquals("128", props.get(flags)); // the sysprep bit, from the internal template
      assertTrue(String.valueOf(props.get("config.extraConfig[\"cloneprep.master.metadata\"].value"))
            .contains("win10-sysprep"), props.toString());

      // what the replica went through, from the event log
      InternalVimPortType port = new InternalVimService().getInternalVimPort();
      ServiceContent content = port.retrieveServiceContent(VcHelper.buildMor("ServiceInstance", "ServiceInstance"));
      port.login(content.getSessionManager(), "administrator@vsphere.local", "Vcsim-Pass1!", null);
      List<String> seen = new ArrayList<>();
      // A null filter returns every event. Only the replica's own messages and the CustomizeVM
      // task are kept.
      for (Event e : port.queryEvents(content.getEventManager(), null)) {
         String m = e.getFullFormattedMessage();
         if (m.startsWith(name + ": ") || m.equals("Task: CustomizeVM_Task")) {
            // The generated name is replaced so the expected list does not depend on it.
            seen.add(m.replace(name, "replica"));
         }
      }
      assertEquals(List.of("Task: CustomizeVM_Task", "replica: guest customization started",
            "replica: sysprep done, joined workgroup WORKGROUP"), seen.subList(seen.size() - 3, seen.size()));
      // This state comes before the last three events, so it is only checked for being present.
      assertTrue(seen.contains("replica: guestinfo.replica.customizationState=customizationBegin"), seen.toString());
   }
}
