/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag category service, written from the
 * project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Category extends Service {

   List<String> list();

   String create(CategoryTypes.CreateSpec createSpec);

   CategoryModel get(String categoryId);
}
