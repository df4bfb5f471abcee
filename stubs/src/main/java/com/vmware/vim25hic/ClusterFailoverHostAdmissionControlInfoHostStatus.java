/*
 * Stand-in for the vSphere SDK data object ClusterFailoverHostAdmissionControlInfoHostStatus (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class ClusterFailoverHostAdmissionControlInfoHostStatus {

   protected ManagedObjectReference host;

   public ClusterFailoverHostAdmissionControlInfoHostStatus() {
   }

   public ManagedObjectReference getHost() {
      return host;
   }

   public void setHost(ManagedObjectReference value) {
      this.host = value;
   }
}
