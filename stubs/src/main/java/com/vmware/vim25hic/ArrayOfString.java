/*
 * Stand-in for the vSphere SDK data object ArrayOfString (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfString {

   protected List<String> string;

   public ArrayOfString() {
   }

   public List<String> getString() {
      if (string == null) {
         string = new ArrayList<String>();
      }
      return this.string;
   }
}
