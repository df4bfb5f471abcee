/*
 * Stand-in for the vSphere SDK data object HostVmfsVolume (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class HostVmfsVolume {

   protected String version;

   public HostVmfsVolume() {
   }

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }
}
