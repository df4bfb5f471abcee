/*
 * Stand-in for the vSphere SDK data object VirtualMachineRelocateSpecDiskLocator (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-disk relocate target: id, datastore, move type, backing, lazily created profile list; unlike
 * the SDK class, it has no other fields.
 */
public class VirtualMachineRelocateSpecDiskLocator {

   protected String diskMoveType;
   protected List<VirtualMachineProfileSpec> profile;
   protected ManagedObjectReference datastore;
   protected int diskId;
   protected VirtualDeviceBackingInfo diskBackingInfo;

   public VirtualMachineRelocateSpecDiskLocator() {
   }

   public String getDiskMoveType() {
      return diskMoveType;
   }

   public void setDiskMoveType(String value) {
      this.diskMoveType = value;
   }

   public List<VirtualMachineProfileSpec> getProfile() {
      if (profile == null) {
         profile = new ArrayList<VirtualMachineProfileSpec>();
      }
      return this.profile;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   public int getDiskId() {
      return diskId;
   }

   public void setDiskId(int value) {
      this.diskId = value;
   }

   public VirtualDeviceBackingInfo getDiskBackingInfo() {
      return diskBackingInfo;
   }

   public void setDiskBackingInfo(VirtualDeviceBackingInfo value) {
      this.diskBackingInfo = value;
   }
}
