/*
 * Tests IcCleanup against the in-memory vCenter by calling its private connect, processItems and
 * detectVms through reflection. The list command and detectVms run in that order on one connected
 * tool. Their results sit in fields that are read with a null target, so those fields must be
 * static. The delete and unprotect commands are checked afterwards through a separate VcHelper
 * session that looks the VMs up by name.
 */
package com.vmware.daas.cloneprep.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Drives the steps of IcCleanup's interactive loop (main itself needs a console). */
class IcCleanupTest {

   private static final String IT_A = "50000000-0000-4000-8000-0000000000a1";
   private static final String IT_B = "50000000-0000-4000-8000-0000000000b1";
   private static final String IT_C = "50000000-0000-4000-8000-0000000000c1";

   /**
    * Creates a tool and logs it in with the seed credentials. ToolTestSupport.call picks connect
    * by name and argument count, so the trailing false must fill its last parameter.
    */
   private static IcCleanup connected() throws Exception {
      IcCleanup tool = new IcCleanup();
      ToolTestSupport.call(tool, IcCleanup.class, "connect", ToolTestSupport.VC, ToolTestSupport.USER,
            ToolTestSupport.PASSWORD, false);
      return tool;
   }

   /**
    * Passes processItems a mutable HashMap copy of the filters, because Map.of is immutable. The
    * null and false fill the remaining parameters.
    */
   private static void process(IcCleanup tool, String command, Map<String, List<String>> filters)
         throws Exception {
      ToolTestSupport.call(tool, IcCleanup.class, "processItems", command, null, new HashMap<>(filters), false);
   }

   @Test
   @SuppressWarnings("unchecked")
   void listBuildsGroupsAndDetectFindsTheBrokenOnes() throws Exception {
      IcCleanup tool = connected();
      process(tool, "list", Map.of());
      // After list, this map goes from a top-level id to inner ids, and each inner id to a list of
      // ids. Here a2 under a1 must hold exactly a3 and a4, compared as a set so their order does
      // not matter.
      Map<String, Map<String, List<String>>> groups = (Map<String, Map<String, List<String>>>)
            ToolTestSupport.field(null, IcCleanup.class, "hierarchicalStructure");
      assertEquals(Set.of("50000000-0000-4000-8000-0000000000a3", "50000000-0000-4000-8000-0000000000a4"),
            Set.copyOf(groups.get(IT_A).get("50000000-0000-4000-8000-0000000000a2")));
      // Runs after list on the same tool and fills the two static sets read below.
      ToolTestSupport.call(tool, IcCleanup.class, "detectVms");
      Set<String> noPrime = (Set<String>) ToolTestSupport.field(null, IcCleanup.class, "noPrimeTagSet");
      Set<String> badSnapshot = (Set<String>) ToolTestSupport.field(null, IcCleanup.class, "notValidSnapshotSet");
      // Against the seed, only C lacks the prime tag, while both B and C have snapshots that are
      // not valid.
      assertEquals(Set.of(IT_C), noPrime);
      assertEquals(Set.of(IT_B, IT_C), badSnapshot);
   }

   @Test
   void deleteAndUnprotectFollowTheFilters() throws Exception {
      IcCleanup tool = connected();
      // Both filters must match. cp-template-b01 is deleted, while cp-template-a01 survives the
      // filter and is still found below.
      process(tool, "delete", Map.of("vmType", List.of("template"), "host", List.of("esx-02.vcsim.local")));
      process(tool, "unprotect", Map.of("vmName", List.of("cp-replica-a02")));
      // A new session reads the state from the vCenter itself, not from whatever the tool holds.
      VcHelper vc = ToolTestSupport.connect();
      assertNull(ToolTestSupport.find(vc, "VirtualMachine", "cp-template-b01"));
      assertNotNull(ToolTestSupport.find(vc, "VirtualMachine", "cp-template-a01"));
      // An empty disabledMethod list means unprotect cleared protection from cp-replica-a02.
      // cp-template-a01 was not named, so it keeps its disabled methods.
      assertTrue(ToolTestSupport.disabledMethods(vc, ToolTestSupport.find(vc, "VirtualMachine", "cp-replica-a02")).isEmpty());
      assertFalse(ToolTestSupport.disabledMethods(vc, ToolTestSupport.find(vc, "VirtualMachine", "cp-template-a01")).isEmpty());
      vc.disconnect();
   }
}
