/*
 * Caches an opaque network with a fixed capacity of 65536 ports and keeps a local count of used
 * ports. reservePort and unreservePort change that count under the cache manager's selector lock.
 * The store fills networkId and vms through BasicProperties. transform exports the core properties
 * and marks the network type as opaque.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vdi.logger.Logger;

import java.util.Set;

/**
 * This class represents Opaque Network in Cache.
 */
public class CPOpaqueNetwork extends CPNetwork implements Externalizable<VcNetwork> {
   private static final Logger logger = Logger.getLogger(CPOpaqueNetwork.class);

   /**
    * Hard-coded number of virtual ports of an opaque network.
    */
   private static final int OPAQUE_NETWORK_MAX_CONNECTIONS = 65536;

   public static class BasicProperties {
      private String networkId;
      private Set<String> vms;
      private int numUsedPorts;

      public void setNetworkId(String networkId) {
         this.networkId = networkId;
      }

      public void setVms(Set<String> vms) {
         this.vms = vms;
      }

   }

   BasicProperties basic = new BasicProperties();

   CPOpaqueNetwork(ObjectStore store, String moid) {
      super(store, moid);
   }

   public String getNetworkId() {
      return basic.networkId;
   }

   public Set<String> getVms() {
      return basic.vms;
   }

   public int getNumUsedPorts() {
      return basic.numUsedPorts;
   }

   public void setNumUsedPorts(int numUsedPorts) {
      this.basic.numUsedPorts = numUsedPorts;

      if (logger.isDebugEnabled()) {
         logger.debug(
            "Number of used ports for " + getName() + " is now reset to: " + numUsedPorts);
      }
   }

   @Override
   public int getNumFreePorts() {
      // Free ports are the fixed capacity minus the local count; for example, 100 used ports gives
      // 65536 - 100 = 65436.
      return OPAQUE_NETWORK_MAX_CONNECTIONS - basic.numUsedPorts;
   }

   @Override
   public boolean reservePort() {
      // The lock comes from the cache manager, so this count changes one step at a time with every
      // other holder of that same lock.
      this.store.cm.getSelectorLock().lock();
      try {
         // The count is raised without comparing it to the capacity, and the method returns true
         // in every case.
         basic.numUsedPorts++;
         if (logger.isDebugEnabled()) {
            logger.debug("One port is reserved from " + getName() + " and " + "Number of used ports is: "
               + this.basic.numUsedPorts);
         }
      } finally {
         this.store.cm.getSelectorLock().unlock();
      }
      return true;
   }

   @Override
   public boolean unreservePort() {
      this.store.cm.getSelectorLock().lock();
      try {
         // The count never drops below zero, so unreserving with nothing reserved leaves it at 0
         // and still returns true.
         if (this.basic.numUsedPorts > 0) {
            this.basic.numUsedPorts--;
         }
         if (logger.isDebugEnabled()) {
            logger.debug("One port is un-reserved from " + getName() + " and " + "Number of used ports is: "
               + this.basic.numUsedPorts);
         }
      } finally {
         this.store.cm.getSelectorLock().unlock();
      }
      return true;
   }

   @Override
   public VcNetwork transform() {
      VcNetwork ret = new VcNetwork();
      Util.populateExternalCore(this, ret);

      // Only the network type is set here, on top of the core fields copied by
      // populateExternalCore.
      ret.networkType = MoType.OPAQUE_NETWORK.toString();
      return ret;
   }
}
