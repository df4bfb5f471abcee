/*
 * Caches distributed switch objects by moid, requesting only the switch uuid. handleObject finds
 * or creates the cached CPDvs under the write lock, stores the uuid attribute and hands other
 * properties to the parent handler. getDvs refreshes from the server only when the moid is not
 * cached.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class DvsStore extends ObjectStore {

   /**
    * Single entry: the uuid path is stored as a String attribute named uuid after NO_TRANSFORM.
    */
   private static enum DVS_PROPS {
      SWITCH_UUID("uuid", String.class, "uuid", Util.NO_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private DVS_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }

   }

   private final Map<String, CPDvs> moidCache = new HashMap<>();

   /**
    * Maps path to entry; handleObject uses it to tell this store's own properties from parent
    * ones.
    */
   private static final Map<String, DVS_PROPS> BASIC_PROPS_MAP =
         new HashMap<>();

   static {
      for (final DVS_PROPS prop : DVS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   public DvsStore(CacheManager cm) {
      super(cm);
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected String getType() {
      return MoType.DVS.toString();
   }

   public CPDvs getDvs(String dvsMoid) throws CPVcSubsystemException,
         CPVcException {
      // A miss triggers a non-extended refresh; the cast matches the CPDvs that refreshObject
      // returns.
      CPDvs dvsCO = moidCache.get(dvsMoid);
      if (dvsCO == null) {
         dvsCO = (CPDvs) refreshObject(dvsMoid, false);
      }
      return dvsCO;
   }

   @Override
   protected CachedObject handleObject(ObjectContent obj) {

      final ManagedObjectReference mor = obj.getObj();
      CPDvs dvsCO = null;
      // Only lookup and insert run under the lock, so concurrent results for one moid share one
      // object; the attribute writes happen after release.
      storeWriteLock.lock();
      try {
         dvsCO = moidCache.get(mor.getValue());

         if (dvsCO == null) {
            dvsCO = new CPDvs(this, mor.getValue());
            moidCache.put(dvsCO.getMoid(), dvsCO);
         }
      } finally {
         storeWriteLock.unlock();
      }

      for (final DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            final DVS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(dvsCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(dvsCO, dProp);
         }
      }

      return dvsCO;
   }

   @Override
   public CachedObject refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      // Builds a switch reference from the moid; the CPDvs result is widened to CachedObject by
      // the signature.
      return (CPDvs) super.refreshObject(
            MoType.DVS.getMoRef(moid), extended);
   }
}
