/*
 * Stand-in for the vSphere SDK data object ClusterFailoverHostAdmissionControlInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ClusterFailoverHostAdmissionControlInfo extends ClusterDasAdmissionControlInfo {

   protected List<ClusterFailoverHostAdmissionControlInfoHostStatus> hostStatus;

   public ClusterFailoverHostAdmissionControlInfo() {
   }

   public List<ClusterFailoverHostAdmissionControlInfoHostStatus> getHostStatus() {
      if (hostStatus == null) {
         hostStatus = new ArrayList<ClusterFailoverHostAdmissionControlInfoHostStatus>();
      }
      return this.hostStatus;
   }
}
