/*
 * Stand-in for the vSphere SDK data object ArrayOfCryptoManagerKmipClusterStatus (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

public class ArrayOfCryptoManagerKmipClusterStatus {

   protected List<CryptoManagerKmipClusterStatus> cryptoManagerKmipClusterStatus;

   public ArrayOfCryptoManagerKmipClusterStatus() {
   }

   public List<CryptoManagerKmipClusterStatus> getCryptoManagerKmipClusterStatus() {
      if (cryptoManagerKmipClusterStatus == null) {
         cryptoManagerKmipClusterStatus = new ArrayList<CryptoManagerKmipClusterStatus>();
      }
      return this.cryptoManagerKmipClusterStatus;
   }
}
