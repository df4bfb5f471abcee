/*
 * Stand-in for the vSphere SDK data object VirtualEthernetCardDistributedVirtualPortBackingInfo (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {

   protected DistributedVirtualSwitchPortConnection port;

   public VirtualEthernetCardDistributedVirtualPortBackingInfo() {
   }

   public DistributedVirtualSwitchPortConnection getPort() {
      return port;
   }

   public void setPort(DistributedVirtualSwitchPortConnection value) {
      this.port = value;
   }
}
