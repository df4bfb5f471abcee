/*
 * Stand-in for the vSphere SDK data object VirtualEthernetCardOpaqueNetworkBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualEthernetCardOpaqueNetworkBackingInfo extends VirtualDeviceBackingInfo {

   protected String opaqueNetworkId;

   public VirtualEthernetCardOpaqueNetworkBackingInfo() {
   }

   public String getOpaqueNetworkId() {
      return opaqueNetworkId;
   }

   public void setOpaqueNetworkId(String value) {
      this.opaqueNetworkId = value;
   }
}
