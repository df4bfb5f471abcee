/*
 * Stand-in for the vSphere SDK data object VirtualMachineConfigSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Only some of the SDK's many settings exist here (for example, no version or annotation), and it
 * extends no class, whereas the SDK class extends DynamicData.
 */
public class VirtualMachineConfigSpec {

   protected List<VirtualDeviceConfigSpec> deviceChange;
   protected List<OptionValue> extraConfig;
   protected String uuid;
   protected String name;
   protected String instanceUuid;
   protected Integer numCPUs;
   protected Integer numCoresPerSocket;
   protected Long memoryMB;

   public VirtualMachineConfigSpec() {
   }

   public List<VirtualDeviceConfigSpec> getDeviceChange() {
      if (deviceChange == null) {
         deviceChange = new ArrayList<VirtualDeviceConfigSpec>();
      }
      return this.deviceChange;
   }

   public List<OptionValue> getExtraConfig() {
      if (extraConfig == null) {
         extraConfig = new ArrayList<OptionValue>();
      }
      return this.extraConfig;
   }

   public String getUuid() {
      return uuid;
   }

   public void setUuid(String value) {
      this.uuid = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String value) {
      this.instanceUuid = value;
   }

   public Integer getNumCPUs() {
      return numCPUs;
   }

   public void setNumCPUs(Integer value) {
      this.numCPUs = value;
   }

   public Integer getNumCoresPerSocket() {
      return numCoresPerSocket;
   }

   public void setNumCoresPerSocket(Integer value) {
      this.numCoresPerSocket = value;
   }

   public Long getMemoryMB() {
      return memoryMB;
   }

   public void setMemoryMB(Long value) {
      this.memoryMB = value;
   }
}
