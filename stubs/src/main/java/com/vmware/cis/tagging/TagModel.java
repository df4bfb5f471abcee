/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag model, written from the project's
 * callers.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Structure;

public class TagModel implements Structure {

   private final String id;
   private final String categoryId;
   private final String name;

   public TagModel(String id, String categoryId, String name) {
      this.id = id;
      this.categoryId = categoryId;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public String getCategoryId() {
      return categoryId;
   }

   public String getName() {
      return name;
   }
}
