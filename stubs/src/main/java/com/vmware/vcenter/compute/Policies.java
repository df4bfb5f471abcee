/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy service, written from the
 * project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.vcenter.compute;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.Structure;

import java.util.List;

public interface Policies extends Service {

   List<PoliciesTypes.Summary> list();

   String create(Structure spec);
}
