/*
 * Stand-in for the vSphere SDK data object PropertySpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class PropertySpec {

   protected Boolean all;
   protected String type;
   protected List<String> pathSet;

   public PropertySpec() {
   }

   public Boolean isAll() {
      return all;
   }

   public void setAll(Boolean value) {
      this.all = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public List<String> getPathSet() {
      if (pathSet == null) {
         pathSet = new ArrayList<String>();
      }
      return this.pathSet;
   }
}
