/*
 * Stand-in for the vSphere SDK data object VirtualMachineConfigSummary (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineConfigSummary {

   protected String name;
   protected boolean template;
   protected Integer memorySizeMB;
   protected Integer numCpu;
   protected String guestFullName;

   public VirtualMachineConfigSummary() {
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean value) {
      this.template = value;
   }

   public Integer getMemorySizeMB() {
      return memorySizeMB;
   }

   public void setMemorySizeMB(Integer value) {
      this.memorySizeMB = value;
   }

   public Integer getNumCpu() {
      return numCpu;
   }

   public void setNumCpu(Integer value) {
      this.numCpu = value;
   }

   public String getGuestFullName() {
      return guestFullName;
   }

   public void setGuestFullName(String value) {
      this.guestFullName = value;
   }
}
