/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag association types, written from the
 * project's callers: a tag with the objects it is attached to.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.std.DynamicID;

import java.util.List;

public interface TagAssociationTypes {

   class TagToObjects implements Structure {

      private final String tagId;
      private final List<DynamicID> objectIds;

      public TagToObjects(String tagId, List<DynamicID> objectIds) {
         this.tagId = tagId;
         this.objectIds = objectIds;
      }

      public String getTagId() {
         return tagId;
      }

      public List<DynamicID> getObjectIds() {
         return objectIds;
      }
   }
}
