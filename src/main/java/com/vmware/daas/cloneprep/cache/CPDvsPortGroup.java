/*
 * Cached distributed port group that tracks port usage so callers can reserve and release ports
 * locally. BasicProperties holds the switch id, port count, key, binding type, auto-expand flag,
 * free-port count and backing type. reservePort and unreservePort change those counts under the
 * cache manager's selector lock, and getNumFreePorts derives availability from them by binding
 * type. transform exports only the core fields, the capacity and the network type.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vdi.logger.Logger;

public class CPDvsPortGroup extends CPNetwork implements Externalizable<VcNetwork> {
   private static final Logger logger = Logger.getLogger(CPDvsPortGroup.class);
   public static final String BACKING_TYPE_CVDS = "nsx";
   private static final int DVS_NETWORK_MAX_CONNECTIONS = 65536;

   public enum BindingType {
      STATIC, EPHEMERAL, DYNAMIC;

      /**
       * Matching ignores case, and anything unrecognised falls back to STATIC. For example,
       * "EarlyBinding" gives STATIC, "LateBinding" gives DYNAMIC and "foo" gives STATIC. A null
       * type throws NullPointerException.
       */
      public static BindingType getBindingType(String type) {
         switch (type.toLowerCase()) {
            case "earlybinding":
               return STATIC;
            case "ephemeral":
               return EPHEMERAL;
            case "latebinding":
               return DYNAMIC;
            default:
               return STATIC;
         }
      }
   }

   public static class BasicProperties {
      private String dvsMoid;
      private int numPorts;
      private String portGroupKey;
      private BindingType bindingType;
      private boolean isAutoExpand;
      /**
       * None of the setters below write this field; it is set through
       * CPDvsPortGroup.setNumFreePorts.
       */
      private int numFreePorts;
      private String backingType;

      public void setDvsMoid(String dvsMoid) {
         this.dvsMoid = dvsMoid;
      }

      public void setNumPorts(int numPorts) {
         this.numPorts = numPorts;
      }

      public void setPortGroupKey(String portGroupKey) {
         this.portGroupKey = portGroupKey;
      }

      public void setBindingType(BindingType bindingType) {
         this.bindingType = bindingType;
      }

      public void setIsAutoExpand(boolean isAutoExpand) {
         this.isAutoExpand = isAutoExpand;
      }

      public void setBackingType(String backingType) {
         this.backingType = backingType;
      }
   }

   BasicProperties basic = new BasicProperties();

   CPDvsPortGroup(final ObjectStore store, final String moid) {
      super(store, moid);
   }

   public String getDvsMoid() {
      return basic.dvsMoid;
   }

   /**
    * Capacity is numPorts, which reservations on an ephemeral group also move up and down.
    */
   public int getCapacity() {
      return basic.numPorts;
   }

   public String getPortGroupKey() {
      return basic.portGroupKey;
   }

   /**
    * Replaces the tracked count outright, discarding any local reservations or releases counted so
    * far.
    */
   public void setNumFreePorts(int numFreePorts) {
      if (logger.isDebugEnabled()) {
         logger.debug("Number of free ports for " + getName() + " is now reset to: " + numFreePorts);
      }
      this.basic.numFreePorts = numFreePorts;
   }

   @Override
   public boolean isStaticBinding() {
      // A binding type that was never set compares unequal, so it is treated as non-static.
      return BindingType.STATIC == basic.bindingType;
   }

   public boolean isAutoExpand() {
      return basic.isAutoExpand;
   }

   /**
    * Static groups report the tracked free count. Other bindings report the connection limit minus
    * the ports in use: with numPorts 128 and numFreePorts 28, 100 are in use, giving 65536 - 100 =
    * 65436.
    */
   @Override
   public int getNumFreePorts() {
      if (isStaticBinding()) {
         return basic.numFreePorts;
      }

      // Non-static bindings are bounded by the DVS connection limit
      return DVS_NETWORK_MAX_CONNECTIONS - (basic.numPorts - basic.numFreePorts);
   }

   public String getBackingType() {
      return basic.backingType;
   }

   @Override
   public boolean reservePort() {
      if (BindingType.DYNAMIC == basic.bindingType) {
         logger.error("Attempting to reserve a port from a dynamic binding port group: " + getName());
         return false;
      }

      store.cm.getSelectorLock().lock();
      try {
         if (BindingType.EPHEMERAL == basic.bindingType) {
            // Raising numPorts lowers getNumFreePorts by one: 100 ports in use becomes 101, so
            // 65436 becomes 65435.
            basic.numPorts++;
            if (logger.isDebugEnabled()) {
               logger.debug("One port is reserved from " + getName() + " and Number of used ports is now: "
                                + basic.numPorts);
            }
            return true;
         }

         if (basic.numFreePorts > 0) {
            if (logger.isDebugEnabled()) {
               logger.debug("One port is reserved from " + getName() + " and Number of free ports is now: "
                                + (basic.numFreePorts - 1));
            }
            basic.numFreePorts--;
            return true;
         }

         logger.warn("Attempting to reserve a port from " + getName() + "when the Number of free ports is " +
                         "non-positive:" + basic.numFreePorts);
         return false;
      } finally {
         store.cm.getSelectorLock().unlock();
      }
   }

   @Override
   public boolean unreservePort() {
      if (BindingType.DYNAMIC == basic.bindingType) {
         logger.error("Attempting to unreserve a port from a dynamic binding port group: " + getName());
         return false;
      }

      store.cm.getSelectorLock().lock();
      try {
         if (BindingType.EPHEMERAL == basic.bindingType) {
            basic.numPorts--;
            if (logger.isDebugEnabled()) {
               logger.debug("One port is un-reserved from " + getName() + " and Number of used ports is now: "
                                + basic.numPorts);
            }
         } else {
            basic.numFreePorts++;
            if (logger.isDebugEnabled()) {
               logger.debug("One port is un-reserved from " + getName() + " and Number of free ports is now: "
                                + basic.numFreePorts);
            }
         }

         return true;
      } finally {
         store.cm.getSelectorLock().unlock();
      }
   }

   @Override
   @SuppressWarnings("PMD.AvoidLiteralsInIfCondition")
   public VcNetwork transform() {
      // Only the core fields, capacity and a network type from MoType.DVS_PORT_GROUP are exported;
      // binding type, free ports and backing type are left out.
      VcNetwork ret = new VcNetwork();
      Util.populateExternalCore(this, ret);
      ret.capacity = this.getCapacity();
      ret.networkType = MoType.DVS_PORT_GROUP.toString();

      return ret;
   }
}
