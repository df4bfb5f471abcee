/*
 * Stand-in for the vSphere SDK data object TraversalSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class TraversalSpec extends SelectionSpec {

   protected String type;
   protected String path;
   protected Boolean skip;
   protected List<SelectionSpec> selectSet;

   public TraversalSpec() {
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String value) {
      this.path = value;
   }

   public Boolean isSkip() {
      return skip;
   }

   public void setSkip(Boolean value) {
      this.skip = value;
   }

   public List<SelectionSpec> getSelectSet() {
      if (selectSet == null) {
         selectSet = new ArrayList<SelectionSpec>();
      }
      return this.selectSet;
   }
}
