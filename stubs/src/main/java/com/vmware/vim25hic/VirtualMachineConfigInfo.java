/*
 * Stand-in for the vSphere SDK data object VirtualMachineConfigInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a handful of the SDK's many fields (for example, no guest ID or CPU hot-add flag), and
 * extends no class, whereas the SDK class extends DynamicData.
 */
public class VirtualMachineConfigInfo {

   protected VirtualHardware hardware;
   protected List<OptionValue> extraConfig;
   protected String uuid;
   protected String name;
   protected String version;
   protected VirtualMachineFileInfo files;
   protected String instanceUuid;
   protected List<VirtualMachineConfigInfoDatastoreUrlPair> datastoreUrl;
   protected boolean template;

   public VirtualMachineConfigInfo() {
   }

   public VirtualHardware getHardware() {
      return hardware;
   }

   public void setHardware(VirtualHardware value) {
      this.hardware = value;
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

   public String getVersion() {
      return version;
   }

   public void setVersion(String value) {
      this.version = value;
   }

   public VirtualMachineFileInfo getFiles() {
      return files;
   }

   public void setFiles(VirtualMachineFileInfo value) {
      this.files = value;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }

   public void setInstanceUuid(String value) {
      this.instanceUuid = value;
   }

   public List<VirtualMachineConfigInfoDatastoreUrlPair> getDatastoreUrl() {
      if (datastoreUrl == null) {
         datastoreUrl = new ArrayList<VirtualMachineConfigInfoDatastoreUrlPair>();
      }
      return this.datastoreUrl;
   }

   public boolean isTemplate() {
      return template;
   }

   public void setTemplate(boolean value) {
      this.template = value;
   }
}
