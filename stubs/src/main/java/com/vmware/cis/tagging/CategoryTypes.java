/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag category types, written from the
 * project's callers: the create spec.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Structure;

import java.util.Set;

public interface CategoryTypes {

   class CreateSpec implements Structure {

      private String name;
      private String description;
      private CategoryModel.Cardinality cardinality;
      private Set<String> associableTypes;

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

      public CategoryModel.Cardinality getCardinality() {
         return cardinality;
      }

      public void setCardinality(CategoryModel.Cardinality cardinality) {
         this.cardinality = cardinality;
      }

      public Set<String> getAssociableTypes() {
         return associableTypes;
      }

      public void setAssociableTypes(Set<String> associableTypes) {
         this.associableTypes = associableTypes;
      }
   }
}
