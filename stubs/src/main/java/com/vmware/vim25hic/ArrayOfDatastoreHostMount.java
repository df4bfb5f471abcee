/*
 * Stand-in for the vSphere SDK data object ArrayOfDatastoreHostMount (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfDatastoreHostMount {

   protected List<DatastoreHostMount> datastoreHostMount;

   public ArrayOfDatastoreHostMount() {
   }

   public List<DatastoreHostMount> getDatastoreHostMount() {
      if (datastoreHostMount == null) {
         datastoreHostMount = new ArrayList<DatastoreHostMount>();
      }
      return this.datastoreHostMount;
   }
}
