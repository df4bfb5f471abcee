/*
 * Stand-in for the vSphere SDK data object HostCpuInfo (com.vmware.vim25hic),
 * written from the property paths the callers in this tree read: only what they use.
 */
package com.vmware.vim25hic;

public class HostCpuInfo {

   protected short numCpuCores;
   protected long hz;

   public HostCpuInfo() {
   }

   public short getNumCpuCores() {
      return numCpuCores;
   }

   public void setNumCpuCores(short value) {
      this.numCpuCores = value;
   }

   public long getHz() {
      return hz;
   }

   public void setHz(long value) {
      this.hz = value;
   }
}
