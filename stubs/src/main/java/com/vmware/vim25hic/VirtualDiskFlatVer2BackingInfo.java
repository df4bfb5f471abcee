/*
 * Stand-in for the vSphere SDK data object VirtualDiskFlatVer2BackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Keeps only some of the SDK backing fields (for example, no uuid or split flag), and its parent
 * chain has no DynamicData base, unlike the SDK.
 */
public class VirtualDiskFlatVer2BackingInfo extends VirtualDeviceFileBackingInfo {

   protected Boolean digestEnabled;
   protected String deltaDiskFormat;
   protected VirtualDiskFlatVer2BackingInfo parent;
   protected String diskMode;
   protected Boolean thinProvisioned;
   protected Integer deltaGrainSize;

   public VirtualDiskFlatVer2BackingInfo() {
   }

   public Boolean isDigestEnabled() {
      return digestEnabled;
   }

   public void setDigestEnabled(Boolean value) {
      this.digestEnabled = value;
   }

   public String getDeltaDiskFormat() {
      return deltaDiskFormat;
   }

   public void setDeltaDiskFormat(String value) {
      this.deltaDiskFormat = value;
   }

   public VirtualDiskFlatVer2BackingInfo getParent() {
      return parent;
   }

   public void setParent(VirtualDiskFlatVer2BackingInfo value) {
      this.parent = value;
   }

   public String getDiskMode() {
      return diskMode;
   }

   public void setDiskMode(String value) {
      this.diskMode = value;
   }

   public Boolean isThinProvisioned() {
      return thinProvisioned;
   }

   public void setThinProvisioned(Boolean value) {
      this.thinProvisioned = value;
   }

   public Integer getDeltaGrainSize() {
      return deltaGrainSize;
   }

   public void setDeltaGrainSize(Integer value) {
      this.deltaGrainSize = value;
   }
}
