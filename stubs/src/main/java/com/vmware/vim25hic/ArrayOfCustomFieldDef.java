/*
 * Stand-in for the vSphere SDK data object ArrayOfCustomFieldDef (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomFieldDef {

   protected List<CustomFieldDef> customFieldDef;

   public ArrayOfCustomFieldDef() {
   }

   public List<CustomFieldDef> getCustomFieldDef() {
      if (customFieldDef == null) {
         customFieldDef = new ArrayList<CustomFieldDef>();
      }
      return this.customFieldDef;
   }
}
