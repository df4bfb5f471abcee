/*
 * Caches resource pools by moid, requesting the owner property plus the core name and parent.
 * handleObject fills in a pool's properties before publishing it in moidCache under the write
 * lock. getResourcePool refreshes on a cache miss.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ResourcePoolStore extends ObjectStore {

   public ResourcePoolStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPResourcePool> moidCache = new HashMap<String, CPResourcePool>();

   private static final Map<String, RP_PROPS> BASIC_PROPS_MAP = new HashMap<String, RP_PROPS>();

   static {
      for (final RP_PROPS prop : RP_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   /**
    * The owner property is reduced through Util.MOID_TRANSFORM and stored as a String in the
    * pool's basic part.
    */
   private enum RP_PROPS {
      RP_OWNER("owner", String.class, "owner", Util.MOID_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private RP_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.RESOURCE_POOL.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPResourcePool handleObject(ObjectContent obj) {
      final ManagedObjectReference mor = obj.getObj();
      // An existing pool is updated in place. A new one is created here but is not put in
      // moidCache until all its properties are set below.
      CPResourcePool rpCO = moidCache.get(mor.getValue());
      if (rpCO == null) {
         rpCO = new CPResourcePool(this, mor.getValue());
      }
      for (final DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            RP_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(rpCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(rpCO, dProp);
         }
      }
      // Publishing under the write lock happens after population, so readers of moidCache see a
      // new pool only once its fields are written.
      storeWriteLock.lock();
      try {
         moidCache.put(rpCO.getMoid(), rpCO);
      } finally {
         storeWriteLock.unlock();
      }
      return rpCO;
   }

   @Override
   public CPResourcePool refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      return (CPResourcePool) refreshObject(MoType.RESOURCE_POOL.getMoRef(moid), extended);
   }

   public List<CPResourcePool> getResourcePoolsByDatacenter(String dcMoid) {
      List<CPResourcePool> ret = new ArrayList<CPResourcePool>();
      // The scan holds the write lock, so it excludes readers as well as handleObject while it
      // runs. A null dcMoid matches pools with no datacenter moid.
      storeWriteLock.lock();
      try {
         for (CPResourcePool rp : moidCache.values()) {
            if (StringUtils.equals(dcMoid, rp.getDataCenterMoid())) {
               ret.add(rp);
            }
         }
      } finally {
         storeWriteLock.unlock();
      }
      return ret;
   }

   public CPResourcePool getResourcePool(String rpMoid)
         throws CPVcSubsystemException, CPVcException {
      // On a miss the pool is fetched with basic properties and cached by handleObject before
      // being returned.
      CPResourcePool rpCO = moidCache.get(rpMoid);
      if (rpCO == null) {
         rpCO = refreshObject(rpMoid, false);
      }
      return rpCO;
   }
}
