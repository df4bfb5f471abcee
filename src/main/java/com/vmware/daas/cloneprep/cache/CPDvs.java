/*
 * Cached distributed virtual switch that stores just its UUID, set through BasicProperties.setUuid
 * and returned by getUuid, which gives null until set.
 */
package com.vmware.daas.cloneprep.cache;

/**
 * Very thin wrapper for DVS object (From VC).
 */
public class CPDvs extends CachedObject {
   BasicProperties basic = new BasicProperties();

   public static class BasicProperties {

      private String uuid;

      public void setUuid(String uuid) {
         this.uuid = uuid;
      }
   }

   CPDvs(final ObjectStore store, final String moid) {
      super(store, moid);
   }

   public String getUuid() {
      return basic.uuid;
   }
}
