/*
 * Stand-in for the vSphere SDK data object ArrayOfVirtualMachineFileLayoutSnapshotLayout (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfVirtualMachineFileLayoutSnapshotLayout {

   protected List<VirtualMachineFileLayoutSnapshotLayout> virtualMachineFileLayoutSnapshotLayout;

   public ArrayOfVirtualMachineFileLayoutSnapshotLayout() {
   }

   public List<VirtualMachineFileLayoutSnapshotLayout> getVirtualMachineFileLayoutSnapshotLayout() {
      if (virtualMachineFileLayoutSnapshotLayout == null) {
         virtualMachineFileLayoutSnapshotLayout = new ArrayList<VirtualMachineFileLayoutSnapshotLayout>();
      }
      return this.virtualMachineFileLayoutSnapshotLayout;
   }
}
