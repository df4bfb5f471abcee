/*
 * Stand-in for the vSphere SDK data object DistributedVirtualSwitchPortCriteria (com.vmware.vim25hic),
 * written from the callers in this tree: only what they use.
 */
package com.vmware.vim25hic;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the vSphere SDK class, which extends DynamicData and also filters by portKey and host
 * lists, this stub extends Object and offers only these six criteria.
 */
public class DistributedVirtualSwitchPortCriteria {

   protected Boolean connected;
   protected Boolean active;
   protected Boolean uplinkPort;
   protected ManagedObjectReference scope;
   protected Boolean inside;
   protected List<String> portgroupKey;

   public DistributedVirtualSwitchPortCriteria() {
   }

   public Boolean isConnected() {
      return connected;
   }

   public void setConnected(Boolean value) {
      this.connected = value;
   }

   public Boolean isActive() {
      return active;
   }

   public void setActive(Boolean value) {
      this.active = value;
   }

   public Boolean isUplinkPort() {
      return uplinkPort;
   }

   public void setUplinkPort(Boolean value) {
      this.uplinkPort = value;
   }

   public ManagedObjectReference getScope() {
      return scope;
   }

   public void setScope(ManagedObjectReference value) {
      this.scope = value;
   }

   public Boolean isInside() {
      return inside;
   }

   public void setInside(Boolean value) {
      this.inside = value;
   }

   public List<String> getPortgroupKey() {
      if (portgroupKey == null) {
         portgroupKey = new ArrayList<String>();
      }
      return this.portgroupKey;
   }
}
