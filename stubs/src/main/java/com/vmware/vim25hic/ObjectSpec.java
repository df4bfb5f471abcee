/*
 * Stand-in for the vSphere SDK data object ObjectSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ObjectSpec {

   protected ManagedObjectReference obj;
   protected List<SelectionSpec> selectSet;
   protected Boolean skip;

   public ObjectSpec() {
   }

   public ManagedObjectReference getObj() {
      return obj;
   }

   public void setObj(ManagedObjectReference value) {
      this.obj = value;
   }

   public List<SelectionSpec> getSelectSet() {
      if (selectSet == null) {
         selectSet = new ArrayList<SelectionSpec>();
      }
      return this.selectSet;
   }

   public Boolean isSkip() {
      return skip;
   }

   public void setSkip(Boolean value) {
      this.skip = value;
   }
}
