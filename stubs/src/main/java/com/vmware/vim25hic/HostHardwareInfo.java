/*
 * Stand-in for the vSphere SDK data object HostHardwareInfo (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class HostHardwareInfo {

   protected HostCpuInfo cpuInfo;
   protected long memorySize;

   public HostHardwareInfo() {
   }

   public HostCpuInfo getCpuInfo() {
      return cpuInfo;
   }

   public void setCpuInfo(HostCpuInfo value) {
      this.cpuInfo = value;
   }

   public long getMemorySize() {
      return memorySize;
   }

   public void setMemorySize(long value) {
      this.memorySize = value;
   }
}
