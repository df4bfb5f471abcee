/*
 * Stand-in for the vSphere SDK data object HostDatastoreBrowserSearchResults (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchResults {

   protected List<FileInfo> file;
   protected ManagedObjectReference datastore;

   public HostDatastoreBrowserSearchResults() {
   }

   public List<FileInfo> getFile() {
      if (file == null) {
         file = new ArrayList<FileInfo>();
      }
      return this.file;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }
}
