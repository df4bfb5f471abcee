/*
 * Stand-in for the vSphere SDK data object VirtualMachineRelocateSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for where a relocate sends a VM: host, pool, datastore, folder, move type,
 * transformation, plus lazily created disk, profile and device-change lists; unlike the SDK class,
 * it has no other fields.
 */
public class VirtualMachineRelocateSpec {

   protected ManagedObjectReference host;
   protected VirtualMachineRelocateTransformation transform;
   protected ManagedObjectReference datastore;
   protected ManagedObjectReference pool;
   protected String diskMoveType;
   protected List<VirtualMachineRelocateSpecDiskLocator> disk;
   protected List<VirtualMachineProfileSpec> profile;
   protected List<VirtualDeviceConfigSpec> deviceChange;
   protected ManagedObjectReference folder;

   public VirtualMachineRelocateSpec() {
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }

   public VirtualMachineRelocateTransformation getTransform() {
      return transform;
   }

   public void setTransform(VirtualMachineRelocateTransformation value) {
      this.transform = value;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }

   public ManagedObjectReference getPool() {
      return pool;
   }

   public void setPool(ManagedObjectReference value) {
      this.pool = value;
   }

   public String getDiskMoveType() {
      return diskMoveType;
   }

   public void setDiskMoveType(String value) {
      this.diskMoveType = value;
   }

   public List<VirtualMachineRelocateSpecDiskLocator> getDisk() {
      if (disk == null) {
         disk = new ArrayList<VirtualMachineRelocateSpecDiskLocator>();
      }
      return this.disk;
   }

   public List<VirtualMachineProfileSpec> getProfile() {
      if (profile == null) {
         profile = new ArrayList<VirtualMachineProfileSpec>();
      }
      return this.profile;
   }

   public List<VirtualDeviceConfigSpec> getDeviceChange() {
      if (deviceChange == null) {
         deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
      }
      return this.deviceChange;
   }

   public ManagedObjectReference getFolder() {
      return folder;
   }

   public void setFolder(ManagedObjectReference value) {
      this.folder = value;
   }
}
