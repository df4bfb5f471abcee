/*
 * Loads datastore clusters from vCenter property results into CPDatastoreCluster objects kept per
 * moid. Only the childEntity property is mapped; it becomes an array of child moids stored as
 * datastoreMoids. Every other property goes to the parent handling of ObjectStore.
 * getDatastoreCluster serves from the cache and falls back to refreshObject on a miss.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents the Datastore cluster store that will be part of cache and
 * will have datastore cluster in cache.
 */
public class DSClusterStore extends ObjectStore {

   DSClusterStore(CacheManager cm) {
      super(cm);
   }

   /**
    * moidCache maintains the mapping between datastore cluster Moid to datastore
    * cluster object.
    */
   private final Map<String, CPDatastoreCluster> moidCache = new HashMap<String, CPDatastoreCluster>();

   /**
    * Built once in the static block from every DS_CLUSTER_PROPS constant; its key set is the
    * property list returned by getBasicPropsList.
    */
   private static final Map<String, DS_CLUSTER_PROPS> BASIC_PROPS_MAP;

   private enum DS_CLUSTER_PROPS {
      DATASTORE_MOID("childEntity", String[].class, "datastoreMoids", new Util.Transformable<Object, String[]>() {

         @Override
         public String[] transform(Object param) {
            // Keeps the reference order: children A and B, in that order, give {A's moid, B's
            // moid}. A null or empty list gives an empty array, not null.
            ArrayOfManagedObjectReference datastoreArray = (ArrayOfManagedObjectReference) param;
            List<ManagedObjectReference> datastores = datastoreArray.getManagedObjectReference();
            if (datastores == null || datastores.isEmpty()) {
               return new String[0];
            }
            int i=0;
            String[] datastoreMoids = new String[datastores.size()];
            for (ManagedObjectReference datastore : datastores) {
               datastoreMoids[i++] = datastore.getValue();
            }

            return datastoreMoids;
         }
      });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      /**
       * A constant made with this constructor stores the raw value unchanged, through
       * NO_TRANSFORM.
       */
      private DS_CLUSTER_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, Util.NO_TRANSFORM);
      }

      private DS_CLUSTER_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   static {
      BASIC_PROPS_MAP = new HashMap<String, DS_CLUSTER_PROPS>();
      for (DS_CLUSTER_PROPS prop : DS_CLUSTER_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   @Override
   protected String getType() {
      return MoType.DATASTORE_CLUSTER.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatastoreCluster handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();

      CPDatastoreCluster dsClusterCO = null;
      // The lock covers only the lookup and insert, so two results for the same moid end in one
      // shared object; property values are set after the lock is released.
      this.storeWriteLock.lock();
      try {
         dsClusterCO = moidCache.get(mor.getValue());
         if (dsClusterCO == null) {
            dsClusterCO = new CPDatastoreCluster(this, mor.getValue());
            moidCache.put(dsClusterCO.getMoid(), dsClusterCO);
         }
      } finally {
         this.storeWriteLock.unlock();
      }

      for (DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            DS_CLUSTER_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(dsClusterCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dsClusterCO, dProp);
         }
      }

      return dsClusterCO;
   }

   /**
    * Gets the CP datastore cluster for the input datastore cluster Moid.
    * @param dsClusterMoid datastore cluster moid
    * @return datastore cluster object
    */
   public CPDatastoreCluster getDatastoreCluster(String dsClusterMoid) throws CPVcSubsystemException, CPVcException {
      CPDatastoreCluster dsClusterCO = moidCache.get(dsClusterMoid);
      if (dsClusterCO == null) {
         // A miss loads the cluster through refreshObject with extended set to false.
         dsClusterCO = this.refreshObject(dsClusterMoid, false);
      }
      return dsClusterCO;
   }

   @Override
   public CPDatastoreCluster refreshObject(String moid, boolean extended)
      throws CPVcSubsystemException, CPVcException {
      // Turns the moid into a datastore-cluster reference, calls the ObjectStore overload and
      // casts its result back.
      return (CPDatastoreCluster) this.refreshObject(MoType.DATASTORE_CLUSTER.getMoRef(moid), extended);
   }
}
