/*
 * Stand-in for the vSphere SDK data object VirtualMachineSnapshotInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineSnapshotInfo {

   protected ManagedObjectReference currentSnapshot;
   protected List<VirtualMachineSnapshotTree> rootSnapshotList;

   public VirtualMachineSnapshotInfo() {
   }

   public List<VirtualMachineSnapshotTree> getRootSnapshotList() {
      if (rootSnapshotList == null) {
         rootSnapshotList = new ArrayList<VirtualMachineSnapshotTree>();
      }
      return this.rootSnapshotList;
   }

   public ManagedObjectReference getCurrentSnapshot() {
      return currentSnapshot;
   }

   public void setCurrentSnapshot(ManagedObjectReference value) {
      this.currentSnapshot = value;
   }
}
