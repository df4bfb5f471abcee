package com.vmware.daas.cloneprep.cache;

/**
 * Cached network; subclasses implement port reservation and free-port accounting.
 */
public abstract class CPNetwork extends CachedObject {

   CPNetwork(final ObjectStore store, final String moid) {
      super(store, moid);
   }

   /**
    * Reserves a port on this network.
    * @return true if reserved, false otherwise
    **/
   public abstract boolean reservePort();

   public abstract boolean unreservePort();

   public abstract int getNumFreePorts();

   /**
    * Subclasses with static port binding override this.
    */
   public boolean isStaticBinding() {
      return false;
   }
}
