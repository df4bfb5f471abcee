/*
 * Stand-in for the vSphere Automation SDK (vAPI) tag category model, written from the
 * project's callers.
 */
package com.vmware.cis.tagging;

import com.vmware.vapi.bindings.Structure;

public class CategoryModel implements Structure {

   public enum Cardinality {
      SINGLE
   }

   private final String id;
   private final String name;

   public CategoryModel(String id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getId() {
      return id;
   }

   public String getName() {
      return name;
   }
}
