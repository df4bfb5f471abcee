/*
 * Stand-in for the vSphere SDK data object VirtualDisk (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDisk extends VirtualDevice {

   protected long capacityInKB;

   public VirtualDisk() {
   }

   public long getCapacityInKB() {
      return capacityInKB;
   }

   public void setCapacityInKB(long value) {
      this.capacityInKB = value;
   }
}
