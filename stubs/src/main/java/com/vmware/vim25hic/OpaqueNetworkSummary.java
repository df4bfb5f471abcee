/*
 * Stand-in for the vSphere SDK data object OpaqueNetworkSummary (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class OpaqueNetworkSummary extends NetworkSummary {

   protected String opaqueNetworkId;

   public OpaqueNetworkSummary() {
   }

   public String getOpaqueNetworkId() {
      return opaqueNetworkId;
   }

   public void setOpaqueNetworkId(String value) {
      this.opaqueNetworkId = value;
   }
}
