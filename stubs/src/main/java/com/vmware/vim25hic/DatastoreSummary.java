/*
 * Stand-in for the vSphere SDK data object DatastoreSummary (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the vSphere SDK class, which extends DynamicData and also holds datastore, uncommitted
 * and maintenanceMode, this stub extends Object and has only these seven fields.
 */
public class DatastoreSummary {

   protected String name;
   protected String url;
   protected long capacity;
   protected long freeSpace;
   protected boolean accessible;
   protected Boolean multipleHostAccess;
   protected String type;

   public DatastoreSummary() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String value) {
      this.url = value;
   }

   public long getCapacity() {
      return capacity;
   }

   public void setCapacity(long value) {
      this.capacity = value;
   }

   public long getFreeSpace() {
      return freeSpace;
   }

   public void setFreeSpace(long value) {
      this.freeSpace = value;
   }

   public boolean isAccessible() {
      return accessible;
   }

   public void setAccessible(boolean value) {
      this.accessible = value;
   }

   public Boolean isMultipleHostAccess() {
      return multipleHostAccess;
   }

   public void setMultipleHostAccess(Boolean value) {
      this.multipleHostAccess = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }
}
