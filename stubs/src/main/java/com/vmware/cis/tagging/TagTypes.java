/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag types, written from the project's
 * callers: the create spec.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Structure;

public interface TagTypes {

   class CreateSpec implements Structure {

      private String name;
      private String description;
      private String categoryId;

      public CreateSpec() {
      }

      public String getName() {
         return name;
      }

      public void setName(String name) {
         this.name = name;
      }

      public String getDescription() {
         return description;
      }

      public void setDescription(String description) {
         this.description = description;
      }

      public String getCategoryId() {
         return categoryId;
      }

      public void setCategoryId(String categoryId) {
         this.categoryId = categoryId;
      }
   }
}
