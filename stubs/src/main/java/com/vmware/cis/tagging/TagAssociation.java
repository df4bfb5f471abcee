/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag association service, written from
 * the project's callers. Implemented in memory by com.vmware.vcsim.vapi.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

public interface TagAssociation extends Service {

   void attach(String tagId, DynamicID objectId);

   List<String> listAttachedTags(DynamicID objectId);

   List<TagAssociationTypes.TagToObjects> listAttachedObjectsOnTags(List<String> tagIds);
}
