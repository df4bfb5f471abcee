/*
 * Stand-in for the vSphere SDK data object WaitOptions (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

/**
 * Has no superclass here, unlike the SDK class, which extends DynamicData.
 */
public class WaitOptions {

   protected Integer maxWaitSeconds;

   public WaitOptions() {
   }

   public Integer getMaxWaitSeconds() {
      return maxWaitSeconds;
   }

   public void setMaxWaitSeconds(Integer value) {
      this.maxWaitSeconds = value;
   }
}
