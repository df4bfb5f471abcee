/*
 * Exercises IcMaint's private maintenance methods by reflection, using a VcHelper session that is
 * placed directly into the tool's vcHelper field. Separately, checks that a login with the wrong
 * password is refused.
 */
package com.vmware.daas.cloneprep.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.daas.cloneprep.utils.helper.VcHelper;
import com.vmware.vim25hic.InvalidLoginFaultMsg;
import com.vmware.vim25hic.ManagedObjectReference;

import org.junit.jupiter.api.Test;

class IcMaintTest {

   @Test
   void maintenanceOnAndOffWithTheToolsErrorCodes() throws Exception {
      VcHelper vc = ToolTestSupport.connect();
      IcMaint tool = new IcMaint();
      // Injecting the session replaces the tool's own connect step, so the test decides which
      // session the tool uses.
      ToolTestSupport.setField(tool, IcMaint.class, "vcHelper", vc);
      ManagedObjectReference[] host = { ToolTestSupport.find(vc, "HostSystem", "esx-01.vcsim.local") };
      // esx-01 starts out of maintenance (no value); NO_ERROR 0, ALREADY_IN 3, NOT_IN 4
      assertEquals(0, ToolTestSupport.call(tool, IcMaint.class, "setNgvcHostMaintenance", host, true));
      // Each call depends on the state the previous call left on esx-01. The sequence enters,
      // enters again, leaves, then leaves again, so the host ends out of maintenance as it
      // started.
      assertEquals(3, ToolTestSupport.call(tool, IcMaint.class, "setNgvcHostMaintenance", host, true));
      assertEquals(0, ToolTestSupport.call(tool, IcMaint.class, "setNgvcHostMaintenance", host, false));
      assertEquals(4, ToolTestSupport.call(tool, IcMaint.class, "setNgvcHostMaintenance", host, false));
      // ToolTestSupport.call unwraps InvocationTargetException, so the tool's own exception for an
      // unknown host reaches assertThrows with its message intact.
      Exception e = assertThrows(Exception.class,
            () -> ToolTestSupport.call(tool, IcMaint.class, "setMaintenance", "esx-09", true));
      assertTrue(e.getMessage().contains("esx-09 not found"), e.getMessage());
      vc.disconnect();
   }

   @Test
   void wrongPasswordIsRefused() {
      // Uses a bare VcHelper rather than ToolTestSupport.connect, so the wrong password reaches
      // the login. It is refused with InvalidLoginFaultMsg.
      VcHelper vc = new VcHelper();
      assertThrows(InvalidLoginFaultMsg.class,
            () -> vc.connect("https://localhost/sdk", ToolTestSupport.USER, "not-the-password"));
   }
}
