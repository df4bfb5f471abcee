/*
 * Stand-in for the vSphere SDK data object VirtualDiskSparseVer1BackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDiskSparseVer1BackingInfo extends VirtualDeviceFileBackingInfo {

   public VirtualDiskSparseVer1BackingInfo() {
   }
}
