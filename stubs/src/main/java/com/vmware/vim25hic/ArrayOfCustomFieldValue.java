/*
 * Stand-in for the vSphere SDK data object ArrayOfCustomFieldValue (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomFieldValue {

   protected List<CustomFieldValue> customFieldValue;

   public ArrayOfCustomFieldValue() {
   }

   public List<CustomFieldValue> getCustomFieldValue() {
      if (customFieldValue == null) {
         customFieldValue = new ArrayList<CustomFieldValue>();
      }
      return this.customFieldValue;
   }
}
