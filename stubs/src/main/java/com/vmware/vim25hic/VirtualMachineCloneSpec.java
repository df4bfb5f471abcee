/*
 * Stand-in for the vSphere SDK data object VirtualMachineCloneSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * The SDK class extends DynamicData and has more settings, such as memory; this stub extends no
 * class.
 */
public class VirtualMachineCloneSpec {

   protected CustomizationSpec customization;
   protected boolean powerOn;
   protected boolean template;
   protected VirtualMachineRelocateSpec location;
   protected VirtualMachineConfigSpec config;
   protected ManagedObjectReference snapshot;

   public VirtualMachineCloneSpec() {
   }

   public CustomizationSpec getCustomization() {
      return customization;
   }

   public void setCustomization(CustomizationSpec value) {
      this.customization = value;
   }

   public boolean isPowerOn() {
      return powerOn;
   }

   public void setPowerOn(boolean value) {
      this.powerOn = value;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean value) {
      this.template = value;
   }

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }

   public VirtualMachineConfigSpec getConfig() {
      return config;
   }

   public void setConfig(VirtualMachineConfigSpec value) {
      this.config = value;
   }

   public ManagedObjectReference getSnapshot() {
      return snapshot;
   }

   public void setSnapshot(ManagedObjectReference value) {
      this.snapshot = value;
   }
}
