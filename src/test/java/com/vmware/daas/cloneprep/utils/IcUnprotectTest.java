/*
 * Runs IcUnprotect's private exec against the in-memory vCenter with given filters, capturing
 * whatever it prints. Detect is judged only by its printed VM names. Unprotect and delete are
 * judged by reading each VM back through a separate session, either its disabledMethod list or
 * whether it still exists.
 */
package com.vmware.daas.cloneprep.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IcUnprotectTest {

   /** Runs the method main hands the parsed options to. */
   private static String exec(String action, Map<String, List<String>> filters) throws Exception {
      PrintStream old = System.out;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Autoflush ensures all of exec's output is in the buffer when it returns. The old stream is
      // restored in finally even if exec throws.
      System.setOut(new PrintStream(out, true));
      try {
         // The null and the two false values fill exec's other parameters, and the filters go in
         // as a mutable HashMap copy. call matches by name and argument count, so there must be
         // exactly eleven arguments.
         ToolTestSupport.call(new IcUnprotect(), IcUnprotect.class, "exec", action, ToolTestSupport.VC,
               ToolTestSupport.USER, ToolTestSupport.PASSWORD, null, false, false, new HashMap<>(filters));
      } finally {
         System.setOut(old);
      }
      return out.toString();
   }

   @Test
   void detectListsOnlyOrphansOnTheChosenDatastore() throws Exception {
      String out = exec("detect", Map.of("datastore", List.of("datastore2")));
      // With the datastore filter set to datastore2, only group B's cp-replica-b02 and
      // cp-parent-b03 are reported.
      assertTrue(out.contains("cp-replica-b02") && out.contains("cp-parent-b03"), out);
      // group C (master VM gone) is on datastore1; group A is whole
      assertFalse(out.contains("-c0") || out.contains("-a0"), out);
   }

   @Test
   void unprotectHonoursTypeAndHostFilters() throws Exception {
      // The vmType and host filters must both match. cp-parent-a04 is a parent on esx-02, so it is
      // the one that ends with an empty disabledMethod list.
      exec("unprotect", Map.of("vmType", List.of("parent"), "host", List.of("esx-02.vcsim.local")));
      VcHelper vc = ToolTestSupport.connect();
      assertTrue(ToolTestSupport.disabledMethods(vc, ToolTestSupport.find(vc, "VirtualMachine", "cp-parent-a04")).isEmpty());
      // a parent on the other host and a replica on this host keep their protection
      assertFalse(ToolTestSupport.disabledMethods(vc, ToolTestSupport.find(vc, "VirtualMachine", "cp-parent-a03")).isEmpty());
      assertFalse(ToolTestSupport.disabledMethods(vc, ToolTestSupport.find(vc, "VirtualMachine", "cp-replica-b02")).isEmpty());
      vc.disconnect();
   }

   @Test
   void deleteRemovesOnlyTheNamedVm() throws Exception {
      // Filtering by vmName deletes just cp-parent-c03. The replica cp-replica-c02 of the same
      // group is still found afterwards.
      exec("delete", Map.of("vmName", List.of("cp-parent-c03")));
      VcHelper vc = ToolTestSupport.connect();
      assertNull(ToolTestSupport.find(vc, "VirtualMachine", "cp-parent-c03"));
      assertNotNull(ToolTestSupport.find(vc, "VirtualMachine", "cp-replica-c02"));
      vc.disconnect();
   }
}
