/*
 * Stand-in for the vSphere Automation SDK (vAPI) compute policy tag usage service, written
 * from the project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.vcenter.compute.policies;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface TagUsage extends Service {

   List<TagUsageTypes.Summary> list(TagUsageTypes.FilterSpec filter);
}
