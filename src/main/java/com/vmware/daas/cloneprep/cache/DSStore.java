/*
 * Caches datastore objects by moid and fills them from property-collector results. DS_PROPS lists
 * the property paths that the store reports as its basic properties. handleObject finds or creates
 * the cached CPDatastore under the write lock, then stores each known property on its basic
 * attributes after that entry's transform and passes unknown properties to the parent handler.
 * getDatastore serves cache hits directly and refreshes on a miss, while the list methods copy the
 * cache under the lock before filtering or returning it.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfDatastoreHostMount;
import com.vmware.vim25hic.DatastoreHostMount;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class DSStore extends ObjectStore {

   public DSStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPDatastore> moidCache = new HashMap<>();

   /**
    * Each entry maps a server property path to the attribute name and type stored on the cached
    * object, plus a transform applied to the raw value first.
    */
   private static enum DS_PROPS {
      MULTIPLE_HOST_ACCESS("summary.multipleHostAccess", Boolean.class, "multipleHostAccess"),
      CAPACITY("summary.capacity", Long.class, "capacityInGB"),
      FREE_SPACE("summary.freeSpace", Long.class, "freeSpaceInGB"),
      TYPE("summary.type", String.class, "type"),
      HOST("host", String[].class, "hosts",
            new Util.Transformable<Object, String[]>() {
         @Override
         public String[] transform(Object param) {
            final ArrayOfDatastoreHostMount hostMountArray =
                  (ArrayOfDatastoreHostMount) param;
            final List<DatastoreHostMount> dsHostMounts =
                  hostMountArray.getDatastoreHostMount();
            // A null mount list yields null, not an empty array.
            if (dsHostMounts == null) {
               return null;
            }
            int i = 0;
            final String[] hosts = new String[dsHostMounts.size()];
            for (final DatastoreHostMount dsHostMount : dsHostMounts) {
               // Keeps only each mount's host moid, in list order; two mounts keyed A and B give
               // {A, B}.
               hosts[i++] = dsHostMount.getKey().getValue();
            }
            return hosts;
         }
      });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private DS_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, Util.NO_TRANSFORM);
      }

      private DS_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   /**
    * Keyed by property path so a returned property can be matched by name; filled once from
    * DS_PROPS in the static block.
    */
   private static final Map<String, DS_PROPS> BASIC_PROPS_MAP =
         new HashMap<>();

   static {
      for (final DS_PROPS prop : DS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   @Override
   protected String getType() {
      return MoType.DATASTORE.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatastore handleObject(ObjectContent obj) {
      final ManagedObjectReference mor = obj.getObj();
      CPDatastore dsCO = null;
      // The lock covers only lookup and insert, so results for one moid land on a single object;
      // the attribute writes below run outside it.
      storeWriteLock.lock();
      try {
         dsCO = moidCache.get(mor.getValue());

         if (dsCO == null) {
            dsCO = new CPDatastore(this, mor.getValue());
            moidCache.put(dsCO.getMoid(), dsCO);
         }
      } finally {
         storeWriteLock.unlock();
      }
      for (final DynamicProperty dProp : obj.getPropSet()) {
         // Known paths are transformed and stored under their attribute name, e.g.
         // summary.capacity becomes capacityInGB of type Long; anything else goes to the parent
         // handler.
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            final DS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(dsCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dsCO, dProp);
         }
      }
      if (log.isDebugEnabled()) {
         log.debug("After refresh stats " +
               dsCO.toString());
      }

      return dsCO;
   }

   @Override
   public CPDatastore refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      return (CPDatastore) super.refreshObject(
            MoType.DATASTORE.getMoRef(moid), extended);
   }

   public CPDatastore getDatastore(String dsMoid)
         throws CPVcSubsystemException, CPVcException {
      // A cache hit returns without contacting the server; only a miss triggers a non-extended
      // refresh.
      CPDatastore dsCO = moidCache.get(dsMoid);
      if (dsCO == null) {
         dsCO = refreshObject(dsMoid, false);
      }
      return dsCO;

   }

   public List<CPDatastore> getDatastoresByDatacenter(String dcMoid)
         throws CPVcSubsystemException, CPVcException {
      final List<CPDatastore> dsList;
      storeWriteLock.lock();
      try {
         // Snapshot under the lock so filtering runs without holding it.
         dsList = new ArrayList<>(moidCache.values());
      } finally {
         storeWriteLock.unlock();
      }
      final List<CPDatastore> ret = new ArrayList<>();
      for (final CPDatastore ds : dsList) {
         // StringUtils.equals treats two nulls as equal, so a null dcMoid matches datastores with
         // no datacenter moid.
         if (StringUtils.equals(dcMoid, ds.getDataCenterMoid())) {
            ret.add(ds);
         }
      }
      return ret;
   }
   public Set<String> getAllDatastoreMoids()
         throws CPVcSubsystemException, CPVcException {
      storeWriteLock.lock();
      try {
         // Returns a copy, so callers cannot change the cache through it.
         return new HashSet<>(moidCache.keySet());
      } finally {
         storeWriteLock.unlock();
      }
   }
}
