package com.vmware.daas.cloneprep.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * DELETE cloneprep/service on a freshly initialized service, in a JVM where no vAPI subsystem
 * (no compute policy, no shutdownvc) has been touched before the teardown.
 */
class TeardownAfterInitializeTest {

   @Test
   void teardownRightAfterInitializeThenInitializeAgain() throws Exception {
      InventoryJobsTest.datacenter();
      // The service must answer 204 even though no compute policy or shutdownvc subsystem exists
      // yet in this JVM.
      assertEquals(204, TestServer.send("DELETE", "cloneprep/service", null).statusCode());
      // A second inventory read must succeed, which shows the service can be initialized again
      // after teardown.
      assertEquals("Datacenter", InventoryJobsTest.datacenter().get("name").getAsString());
   }
}
