/*
 * Stand-in for the vSphere SDK data object DVPortgroupConfigInfo (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Unlike the vSphere SDK class, which extends DynamicData and also carries description, policy,
 * scope and configVersion, this stub extends Object and keeps only these seven fields.
 */
public class DVPortgroupConfigInfo {

   protected String key;
   protected String name;
   protected int numPorts;
   protected ManagedObjectReference distributedVirtualSwitch;
   protected String type;
   protected Boolean autoExpand;
   protected String backingType;

   public DVPortgroupConfigInfo() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String value) {
      this.key = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public int getNumPorts() {
      return numPorts;
   }

   public void setNumPorts(int value) {
      this.numPorts = value;
   }

   public ManagedObjectReference getDistributedVirtualSwitch() {
      return distributedVirtualSwitch;
   }

   public void setDistributedVirtualSwitch(ManagedObjectReference value) {
      this.distributedVirtualSwitch = value;
   }

   public String getType() {
      return type;
   }

   public void setType(String value) {
      this.type = value;
   }

   public Boolean isAutoExpand() {
      return autoExpand;
   }

   public void setAutoExpand(Boolean value) {
      this.autoExpand = value;
   }

   public String getBackingType() {
      return backingType;
   }

   public void setBackingType(String value) {
      this.backingType = value;
   }
}
