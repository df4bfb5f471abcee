/*
 * Stand-in for the vSphere SDK data object VirtualDiskSparseVer2BackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDiskSparseVer2BackingInfo extends VirtualDeviceFileBackingInfo {

   public VirtualDiskSparseVer2BackingInfo() {
   }
}
