/*
 * Stand-in for the vSphere SDK data object UpdateSet (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class UpdateSet {

   protected List<PropertyFilterUpdate> filterSet;
   protected String version;

   public UpdateSet() {
   }

   public List<PropertyFilterUpdate> getFilterSet() {
      if (filterSet == null) {
         filterSet = new ArrayList<PropertyFilterUpdate>();
      }
      return this.filterSet;
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }
}
