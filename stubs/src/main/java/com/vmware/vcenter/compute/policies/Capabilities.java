/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy capabilities service,
 * written from the project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Capabilities extends Service {

   List<CapabilitiesTypes.Summary> list();

   CapabilitiesTypes.Info get(String capability);
}
