/*
 * Stand-in for the vSphere SDK data object VirtualDeviceFileBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualDeviceFileBackingInfo extends VirtualDeviceBackingInfo {

   protected String fileName;
   protected ManagedObjectReference datastore;

   public VirtualDeviceFileBackingInfo() {
   }

   public String getFileName() {
      return fileName;
   }

   public void setFileName(String value) {
      this.fileName = value;
   }

   public ManagedObjectReference getDatastore() {
      return datastore;
   }

   public void setDatastore(ManagedObjectReference value) {
      this.datastore = value;
   }
}
