/*
 * Keeps the last known status of key management servers and whether any of them is usable.
 * updateKMServerCache rebuilds the list from a crypto manager status array. For native-provider
 * clusters it records the cluster's overall status; for other clusters it records each server's
 * status. Any GREEN entry marks the cache available. isRefreshNeeded tells the caller to fetch
 * again when nothing has loaded yet, when no server was available, or when 15 minutes have passed.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.ArrayOfCryptoManagerKmipClusterStatus;
import com.vmware.vim25hic.CryptoManagerKmipClusterStatus;
import com.vmware.vim25hic.CryptoManagerKmipServerStatus;
import com.vmware.vim25hic.KmipClusterInfoKmsManagementType;
import com.vmware.vim25hic.ManagedEntityStatus;

import java.util.ArrayList;
import java.util.List;

public class CachedKMServers {

   private static final Logger logger = Logger.getLogger(CachedKMServers.class);;

    // The refresh interval to keep the KMServer state. Default set to 15 mins.
   private static final long REFRESH_INTERVAL_MS = 15 * 60 * 1000;

   // This list holds the KMServer status.
     private List<KMServerStatus> kmServerStatusList = new ArrayList<>();

   //This is the last refresh timestamp of KMServer status list.
   private long lastRefreshTS = 0;

   private boolean isKMServerAvailable = false;

   private class KMServerStatus {
      private String clusterId;
      private String name;
      private ManagedEntityStatus status;

      @Override
      public String toString() {
         return "Cluster Id: " + clusterId + ", " + "name: " + name + ", " + "status: " + status;
      }
   }

   public CachedKMServers() {
   }

   /**
    * A timestamp of 0 means updateKMServerCache has never reached its end.
    */
   public boolean isRefreshNeeded() {
      if (lastRefreshTS == 0) {
         return true;
      }

      // An unavailable result is not kept for the interval, so every call returns true until a
      // GREEN entry is seen.
      if (!isKMServerAvailable) {
         return true;
      }

      // For example, refreshed at time T and called at T + 900001 ms gives true, while a call at T
      // + 900000 ms gives false.
      return System.currentTimeMillis() - lastRefreshTS > REFRESH_INTERVAL_MS;
   }

   public boolean isKMServerAvailable() {
      return isKMServerAvailable;
   }

   public void updateKMServerCache(ArrayOfCryptoManagerKmipClusterStatus statusCluster) {
      Assert.notNull(statusCluster, "statusCluster should not be null.");

      // The flag and list are reset first, so an early return below leaves the flag as set so far,
      // the list empty or partly filled, and lastRefreshTS unchanged.
      isKMServerAvailable = false;
      kmServerStatusList.clear();
      for (CryptoManagerKmipClusterStatus kmsClusterStatus : statusCluster.getCryptoManagerKmipClusterStatus()) {
         KMServerStatus kmServerStatus;
         if (kmsClusterStatus == null) {
            logger.warn("Could not get Kmip Cluster status.");
            return;
         }
         // A native-provider cluster is recorded as one entry with no server name, using the
         // cluster's overall status.
         if (kmsClusterStatus.getManagementType() != null
            && kmsClusterStatus.getManagementType().equals(KmipClusterInfoKmsManagementType.NATIVE_PROVIDER.value())) {
            kmServerStatus = new KMServerStatus();
            kmServerStatus.clusterId = kmsClusterStatus.getClusterId().getId();
            kmServerStatus.status = kmsClusterStatus.getOverallStatus();
            kmServerStatusList.add(kmServerStatus);

            if (kmsClusterStatus.getOverallStatus() == ManagedEntityStatus.GREEN) {
               isKMServerAvailable = true;
            }
         }
         else {
            List<CryptoManagerKmipServerStatus> serverStatus = kmsClusterStatus.getServers();
            if (serverStatus == null) {
               logger.warn(
                  "Could not get status of the kmip-kmsservers for cluster " + kmsClusterStatus.getClusterId());
               return;
            }

            String clusterId = kmsClusterStatus.getClusterId().getId();
            for (CryptoManagerKmipServerStatus kmsServer : serverStatus) {
                kmServerStatus = new KMServerStatus();
               kmServerStatus.clusterId = clusterId;
               kmServerStatus.name = kmsServer.getName();
               kmServerStatus.status = kmsServer.getStatus();
               kmServerStatusList.add(kmServerStatus);

               if (kmsServer.getStatus() == ManagedEntityStatus.GREEN) {
                  isKMServerAvailable = true;
               }
            }
         }
      }

      // Set only after the whole array is processed; from here isRefreshNeeded starts counting the
      // 15-minute interval.
      this.lastRefreshTS = System.currentTimeMillis();

      if (logger.isDebugEnabled()) {
         logger.debug("Refreshing KMServer is finished. Current KMSever status list: " + kmServerStatusList);
      }
   }
}
