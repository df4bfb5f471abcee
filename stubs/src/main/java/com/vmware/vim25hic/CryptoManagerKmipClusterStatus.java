/*
 * Stand-in for the vSphere SDK data object CryptoManagerKmipClusterStatus (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports a key provider's management type, id, overall status and servers. In the vSphere SDK
 * this class also has clientCertInfo, which this stub does not define.
 */
public class CryptoManagerKmipClusterStatus {

   protected String managementType;
   protected KeyProviderId clusterId;
   protected ManagedEntityStatus overallStatus;
   protected List<CryptoManagerKmipServerStatus> servers;

   public CryptoManagerKmipClusterStatus() {
   }

   public String getManagementType() {
      return managementType;
   }

   public void setManagementType(String value) {
      this.managementType = value;
   }

   public KeyProviderId getClusterId() {
      return clusterId;
   }

   public void setClusterId(KeyProviderId value) {
      this.clusterId = value;
   }

   public ManagedEntityStatus getOverallStatus() {
      return overallStatus;
   }

   public void setOverallStatus(ManagedEntityStatus value) {
      this.overallStatus = value;
   }

   public List<CryptoManagerKmipServerStatus> getServers() {
      if (servers == null) {
         servers = new ArrayList<CryptoManagerKmipServerStatus>();
      }
      return this.servers;
   }
}
