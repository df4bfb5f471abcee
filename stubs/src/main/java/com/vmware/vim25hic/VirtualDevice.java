/*
 * Stand-in for the vSphere SDK data object VirtualDevice (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Keeps only some of the SDK class's fields, and extends no class, whereas the SDK class extends
 * DynamicData.
 */
public class VirtualDevice implements java.io.Serializable {

   protected VirtualDeviceBackingInfo backing;
   protected int key;
   protected Integer controllerKey;
   protected Integer unitNumber;
   protected Description deviceInfo;
   protected VirtualDeviceConnectInfo connectable;

   public VirtualDevice() {
   }

   public VirtualDeviceBackingInfo getBacking() {
      return backing;
   }

   public void setBacking(VirtualDeviceBackingInfo value) {
      this.backing = value;
   }

   public int getKey() {
      return key;
   }

   public void setKey(int value) {
      this.key = value;
   }

   public Integer getControllerKey() {
      return controllerKey;
   }

   public void setControllerKey(Integer value) {
      this.controllerKey = value;
   }

   public Integer getUnitNumber() {
      return unitNumber;
   }

   public void setUnitNumber(Integer value) {
      this.unitNumber = value;
   }

   public Description getDeviceInfo() {
      return deviceInfo;
   }

   public void setDeviceInfo(Description value) {
      this.deviceInfo = value;
   }

   public VirtualDeviceConnectInfo getConnectable() {
      return connectable;
   }

   public void setConnectable(VirtualDeviceConnectInfo value) {
      this.connectable = value;
   }
}
