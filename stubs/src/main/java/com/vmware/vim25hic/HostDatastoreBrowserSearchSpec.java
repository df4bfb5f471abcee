/*
 * Stand-in for the vSphere SDK data object HostDatastoreBrowserSearchSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class HostDatastoreBrowserSearchSpec {

   protected FileQueryFlags details;
   protected List<String> matchPattern;
   protected List<FileQuery> query;

   public HostDatastoreBrowserSearchSpec() {
   }

   public FileQueryFlags getDetails() {
      return details;
   }

   public void setDetails(FileQueryFlags value) {
      this.details = value;
   }

   public List<String> getMatchPattern() {
      if (matchPattern == null) {
         matchPattern = new ArrayList<String>();
      }
      return this.matchPattern;
   }

   public List<FileQuery> getQuery() {
      if (query == null) {
         query = new ArrayList<FileQuery>();
      }
      return this.query;
   }
}
