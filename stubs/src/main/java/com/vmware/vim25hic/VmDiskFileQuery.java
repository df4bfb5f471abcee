/*
 * Stand-in for the vSphere SDK data object VmDiskFileQuery (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VmDiskFileQuery extends FileQuery {

   protected VmDiskFileQueryFlags details;

   public VmDiskFileQuery() {
   }

   public VmDiskFileQueryFlags getDetails() {
      return details;
   }

   public void setDetails(VmDiskFileQueryFlags value) {
      this.details = value;
   }
}
