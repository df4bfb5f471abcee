/*
 * Stand-in for the vSphere SDK data object VmfsDatastoreInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Extends nothing here, unlike the SDK, where it extends DatastoreInfo.
 */
public class VmfsDatastoreInfo {

   protected HostVmfsVolume vmfs;

   public VmfsDatastoreInfo() {
   }

   public HostVmfsVolume getVmfs() {
      return vmfs;
   }

   public void setVmfs(HostVmfsVolume value) {
      this.vmfs = value;
   }
}
