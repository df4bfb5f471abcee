/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag service com.vmware.cis.tagging.Tag,
 * written from the project's callers (not the vim25hic.Tag data object). Implemented in
 * memory by com.vmware.vcsim.vapi.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;

import java.util.List;

public interface Tag extends Service {

   String create(TagTypes.CreateSpec createSpec);

   List<String> list();

   TagModel get(String tagId);
}
