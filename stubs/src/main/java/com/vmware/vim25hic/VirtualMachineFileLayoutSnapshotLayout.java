/*
 * Stand-in for the vSphere SDK data object VirtualMachineFileLayoutSnapshotLayout (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineFileLayoutSnapshotLayout {

   protected ManagedObjectReference key;
   protected List<String> snapshotFile;

   public VirtualMachineFileLayoutSnapshotLayout() {
   }

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public List<String> getSnapshotFile() {
      if (snapshotFile == null) {
         snapshotFile = new ArrayList<String>();
      }
      return this.snapshotFile;
   }
}
