/*
 * Stand-in for the vSphere SDK data object VirtualDiskSeSparseBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDiskSeSparseBackingInfo extends VirtualDeviceFileBackingInfo {

   protected VirtualDiskSeSparseBackingInfo parent;

   public VirtualDiskSeSparseBackingInfo() {
   }

   public VirtualDiskSeSparseBackingInfo getParent() {
      return parent;
   }

   public void setParent(VirtualDiskSeSparseBackingInfo value) {
      this.parent = value;
   }
}
