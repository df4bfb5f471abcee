package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.vmware.vcsim.ad.AdStandIn;

/**
 * The clone jobs with AD in band (outOfBandAdOperation=false): prime creates the internal
 * template's computer account, provision the clones' accounts, delete removes the clones'
 * accounts, each seen by searching the LDAP stand-in.
 */
class CloneAdInBandTest {

   private static InMemoryDirectoryServer ldap;

   @AfterAll
   static void stop() {
      if (ldap != null) {
         ldap.shutDown(true);
      }
      System.clearProperty("cloneprep.ad.ldap.connectionType");
   }

   /** computer cn -> description, from the directory. */
   static Map<String, String> computers() throws Exception {
      // Sorted so that failure messages list the accounts in a stable order.
      Map<String, String> out = new TreeMap<>();
      // The subtree search from the domain root counts computer accounts in every container.
      for (SearchResultEntry e : ldap.search("DC=example,DC=local", SearchScope.SUB, "(objectClass=computer)")
            .getSearchEntries()) {
         out.put(e.getAttributeValue("cn"), e.getAttributeValue("description"));
      }
      return out;
   }

   @Test
   void primeProvisionDeleteManageTheComputerAccounts() throws Exception {
      System.setProperty("cloneprep.ad.ldap.connectionType", "SIMPLE"); // before the server starts
      ldap = AdStandIn.start(0);
      String vc = CloneJobsTest.VC;
      // outOfBandAdOperation false is what puts the AD work in band. It has to be sent before
      // init() connects.
      assertEquals(204, TestServer.send("POST", "cloneprep/service", "{\"clientUUID\":\"ngvc-test-1\","
            + "\"outOfBandAdOperation\":false,\"vcConnectionSpecList\":[" + vc + "]}").statusCode());
      // reads the seed's moids; ClonePrep is already initialized, so it stays in band
      Map<String, String> ids = CloneJobsTest.init();
      String ad = "\"adConnSpec\":{\"adConnId\":{\"fqdn\":\"example.local\",\"userName\":\"administrator\","
            + "\"domainControllers\":[\"localhost:" + ldap.getListenPort() + "\"]},\"password\":\"Passw0rd\","
            + "\"containerPath\":\"CN=Computers\"}";
      String master = CloneJobsTest.common(ids, "masterVmSpec");
      Set<String> seed = computers().keySet();

      // prime: no parentDjoinInfo; the internal template gets a generated name (it<digits>) and account
      CloneJobsTest.succeeds(CloneJobsTest.run("resource/prime", "{\"vcConnSpec\":" + vc + "," + ad + "," + master + "}"));
      Map<String, String> primed = computers();
      // Removing keys through keySet() removes the entries from the map itself.
      primed.keySet().removeAll(seed);
      assertEquals(1, primed.size(), primed.toString());
      String it = primed.keySet().iterator().next();
      assertTrue(it.matches("it\\d+") && primed.get(it).contains("cp-template-"), primed.toString());

      // provision: no machine passwords (generated); each clone's guestComputerName gets an account
      String clones = "\"singleCloneSpecs\":[{\"cloneUUID\":\"c-1\",\"cloneName\":\"pool1-1\",\"guestComputerName\":"
            + "\"pool1-1\"},{\"cloneUUID\":\"c-2\",\"cloneName\":\"pool1-2\",\"guestComputerName\":\"pool1-2\"}]";
      CloneJobsTest.succeeds(CloneJobsTest.run("clone/provision", "{\"vcConnSpec\":" + vc + "," + ad
            + ",\"folderName\":\"Pool1\"," + master + ",\"waitForCustomization\":true," + clones + "}"));
      Map<String, String> all = computers();
      assertTrue(all.keySet().containsAll(Set.of(it, "pool1-1", "pool1-2")), all.toString());
      assertEquals("Account created for VMware Instant Clone.", all.get("pool1-1"));

      // delete: the clones' accounts go, the internal template's stays (the sweeper removes it with the VM)
      CloneJobsTest.succeeds(CloneJobsTest.run("clone/delete", "{\"vcConnSpec\":" + vc + "," + ad
            + ",\"cloneUUIDs\":[\"c-1\",\"c-2\"]}"));
      Map<String, String> left = computers();
      left.keySet().removeAll(seed);
      // Exactly the internal template's account may remain; any leftover clone account fails here.
      assertEquals(Set.of(it), left.keySet());
   }
}
