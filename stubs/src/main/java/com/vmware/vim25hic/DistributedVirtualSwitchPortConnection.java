/*
 * Stand-in for the vSphere SDK data object DistributedVirtualSwitchPortConnection (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

public class DistributedVirtualSwitchPortConnection implements java.io.Serializable {

   protected String portgroupKey;
   protected String switchUuid;

   public DistributedVirtualSwitchPortConnection() {
   }

   public String getPortgroupKey() {
      return portgroupKey;
   }

   public void setPortgroupKey(String value) {
      this.portgroupKey = value;
   }

   public String getSwitchUuid() {
      return switchUuid;
   }

   public void setSwitchUuid(String value) {
      this.switchUuid = value;
   }
}
