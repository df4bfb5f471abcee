/*
 * Stand-in for the vSphere Automation SDK (vAPI) session service com.vmware.cis.Session,
 * written from the project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.cis;

import com.vmware.vapi.bindings.Service;

public interface Session extends Service {

   char[] create();

   void delete();
}
