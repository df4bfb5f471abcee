/*
 * Stand-in for the vSphere SDK data object VirtualMachineSnapshotInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class VirtualMachineSnapshotInfo {

   protected List<VirtualMachineSnapshotTree> rootSnapshotList;

   public VirtualMachineSnapshotInfo() {
   }

   public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
      if (rootSnapshotList == null) {
         rootSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
      }
      return this.rootSnapshotList;
   }
}
