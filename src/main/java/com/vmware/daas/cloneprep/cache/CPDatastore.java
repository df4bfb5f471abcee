/*
 * Cached datastore holding the shared-access flag, capacity, free space, type and host list,
 * filled through BasicProperties setters that convert byte counts to gibibytes. reserveSpace
 * lowers the cached free space under the cache manager's selector lock, the same lock
 * CPDvsPortGroup takes for port reservations. transform copies the shared flag and both space
 * figures into the external VcDatastore.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.vcsubsystem.VcUtil;

public class CPDatastore extends CachedObject implements Externalizable<VcDatastore>{

   BasicProperties basic = new BasicProperties();

   CPDatastore(final ObjectStore store, final String moid) {
      super(store, moid);
   }

   public Boolean isMultipleHostAccess() {
      return basic.multipleHostAccess;
   }

   public Double getCapacityInGB() {
      return basic.capacityInGB;
   }

   public Double getFreeSpaceInGB() {
      return basic.freeSpaceInGB;
   }

   public String getType() {
      return basic.type;
   }

   /**
    * The path is derived from the name each time rather than stored.
    */
   @Override
   public String getPath() {
      return VcUtil.makeDsPathFromDsName(getName());
   }

   public String[] getHosts() {
      return basic.hosts;
   }

   /**
    * This function simply reserves certain space from the Data store
    */
   void reserveSpace(final double spaceReservationInGB) {
      // Free space is clamped at zero instead of going negative: with 5.0 GB free, reserving 8.0
      // leaves 0.0, and reserving 2.0 leaves 3.0. Holding the lock makes the compare and the
      // update one step for other holders of the selector lock.
      this.store.cm.getSelectorLock().lock();
      try {
         if (this.basic.freeSpaceInGB < spaceReservationInGB) {
            this.basic.freeSpaceInGB = 0.0;
         } else {
            this.basic.freeSpaceInGB -= spaceReservationInGB;
         }
      } finally {
         this.store.cm.getSelectorLock().unlock();
      }
   }

   @SuppressWarnings("PMD.ShortVariable")
   public static class BasicProperties {
      private Boolean multipleHostAccess;
      private Double capacityInGB;
      private Double freeSpaceInGB;
      private String type;
      private String[] hosts;

      public void setMultipleHostAccess(final Boolean multipleHostAccess) {
         this.multipleHostAccess = multipleHostAccess;
      }

      public void setCapacityInGB(Long capacityInBytes) {
         this.capacityInGB = bytesToGB(capacityInBytes);
      }

      public void setFreeSpaceInGB(Long freeSpaceInBytes) {
         this.freeSpaceInGB = bytesToGB(freeSpaceInBytes);
      }

      public void setType(final String type) {
         this.type = type;
      }

      public void setHosts(final String[] hosts) {
         this.hosts = hosts;
      }
   }

   /**
    * Divides by 2^30, so 53687091200 bytes gives 50.0. The divisor 1073741824 still fits in an
    * int. A null argument throws NullPointerException on doubleValue().
    */
   private static double bytesToGB(Long bytes) {
      return bytes.doubleValue() / (1024 * 1024 * 1024);
   }

   @Override
   public String toString() {
      return "Datastore "
             + "[moid=" + getMoid()
             + ", freeSpaceGB=" + basic.freeSpaceInGB
             + ", totalSpaceGB=" + basic.capacityInGB + "]";
   }

   @Override
   public VcDatastore transform() {
      VcDatastore ret = new VcDatastore();
      Util.populateExternalCore(this, ret);
      // Boxed values are copied unchanged, so fields that were never set stay null in the output.
      ret.isShared = this.isMultipleHostAccess();
      ret.capacityInGB = this.getCapacityInGB();
      ret.freeSpaceInGB = this.getFreeSpaceInGB();

      return ret;
   }

}
