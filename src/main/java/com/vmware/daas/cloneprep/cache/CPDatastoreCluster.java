/*
 * Cached datastore cluster whose only property is the array of member datastore managed object
 * ids. Cache code sets it through BasicProperties, and the getter returns that same array, or null
 * if it was never set.
 */
package com.vmware.daas.cloneprep.cache;

public class CPDatastoreCluster extends CachedObject {

   BasicProperties basic = new BasicProperties();

   public CPDatastoreCluster(DSClusterStore dsClusterStore, String moid) {
      super(dsClusterStore, moid);
   }

   public String[] getDatastoreMoids() {
      return basic.datastoreMoids;
   }

   public static class BasicProperties {
      private String[] datastoreMoids;

      public void setDatastoreMoids(String[] moids) {
         datastoreMoids = moids;
      }
   }
}
