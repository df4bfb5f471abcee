/*
 * Stand-in for the vSphere SDK data object ClusterDrsVmConfigInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterDrsVmConfigInfo {

   protected ManagedObjectReference key;
   protected Boolean enabled;

   public ClusterDrsVmConfigInfo() {
   }

   public ManagedObjectReference getKey() {
      return key;
   }

   public void setKey(ManagedObjectReference value) {
      this.key = value;
   }

   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean value) {
      this.enabled = value;
   }
}
