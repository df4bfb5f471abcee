/*
 * Stand-in for the vSphere SDK data object PropertyFilterSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertyFilterSpec {

   protected List<ObjectSpec> objectSet;
   protected List<PropertySpec> propSet;
   protected Boolean reportMissingObjectsInResults;

   public PropertyFilterSpec() {
   }

   public List<ObjectSpec> getObjectSet() {
      if (objectSet == null) {
         objectSet = new ArrayList<ObjectSpec>();
      }
      return this.objectSet;
   }

   public List<PropertySpec> getPropSet() {
      if (propSet == null) {
         propSet = new ArrayList<PropertySpec>();
      }
      return this.propSet;
   }

   public Boolean isReportMissingObjectsInResults() {
      return reportMissingObjectsInResults;
   }

   public void setReportMissingObjectsInResults(Boolean value) {
      this.reportMissingObjectsInResults = value;
   }
}
