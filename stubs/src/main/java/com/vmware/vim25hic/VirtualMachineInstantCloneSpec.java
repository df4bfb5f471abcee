/*
 * Stand-in for the vSphere SDK data object VirtualMachineInstantCloneSpec (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class VirtualMachineInstantCloneSpec {

   protected String biosUuid;
   protected String name;
   protected VirtualMachineRelocateSpec location;
   protected List<OptionValue> config;

   public VirtualMachineInstantCloneSpec() {
   }

   public String getBiosUuid() {
      return biosUuid;
   }

   public void setBiosUuid(String value) {
      this.biosUuid = value;
   }

   public String getName() {
      return name;
   }

   public void setName(String value) {
      this.name = value;
   }

   public VirtualMachineRelocateSpec getLocation() {
      return location;
   }

   public void setLocation(VirtualMachineRelocateSpec value) {
      this.location = value;
   }

   public List<OptionValue> getConfig() {
      if (config == null) {
         config = new ArrayList<OptionValue>();
      }
      return this.config;
   }
}
