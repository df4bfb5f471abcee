/*
 * Stand-in for the vSphere SDK data object VirtualPCIPassthroughVmiopBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Extends VirtualDeviceBackingInfo directly, unlike the SDK, where
 * VirtualPCIPassthroughPluginBackingInfo sits between.
 */
public class VirtualPCIPassthroughVmiopBackingInfo extends VirtualDeviceBackingInfo {

   protected String vgpu;

   public VirtualPCIPassthroughVmiopBackingInfo() {
   }

   public String getVgpu() {
      return vgpu;
   }

   public void setVgpu(String value) {
      this.vgpu = value;
   }
}
