/*
 * Stand-in for the vSphere SDK data object SelectionSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class SelectionSpec {

   protected String name;

   public SelectionSpec() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }
}
