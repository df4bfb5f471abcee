/*
 * Holds one on/off profiling switch, fixed at construction and read through isEnable.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

public class VcProfilingInfo {
   // On / off switch:
   private boolean mEnable;

   public boolean isEnable()
   {
      return mEnable;
   }

   public VcProfilingInfo(boolean enable)
   {
      mEnable = enable;
   }
}
