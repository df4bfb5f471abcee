/*
 * Caches datacenter objects by moid, requesting only the vmFolder property. handleObject finds or
 * creates the cached CPDatacenter under the write lock and then copies properties onto it.
 * getDatacenter falls back to a server refresh when the moid is not cached.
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

public class DatacenterStore extends ObjectStore {

   /**
    * Single entry: the vmFolder value is passed through MOID_TRANSFORM and stored as a String
    * under vmFolder.
    */
   private static enum DC_PROPS {
      VM_FOLDER("vmFolder", String.class, "vmFolder", Util.MOID_TRANSFORM);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private DC_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   DatacenterStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPDatacenter> moidCache = new HashMap<>();


   /**
    * Maps property path to entry; its key set is the request list returned by getBasicPropsList.
    */
   private static final Map<String, DC_PROPS> BASIC_PROPS_MAP =
         new HashMap<>();

   static {
      for (final DC_PROPS prop : DC_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   @Override
   protected String getType() {
      return MoType.DATACENTER.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPDatacenter handleObject(ObjectContent obj) {
      final ManagedObjectReference mor = obj.getObj();
      CPDatacenter dcCO = null;
      // Only lookup and insert are locked; a second result for the same moid updates the existing
      // object instead of replacing it.
      storeWriteLock.lock();
      try {
         dcCO = moidCache.get(mor.getValue());
         if (dcCO == null) {
            dcCO = new CPDatacenter(this, mor.getValue());
            moidCache.put(dcCO.getMoid(), dcCO);
         }
      } finally {
         storeWriteLock.unlock();
      }

      for (final DynamicProperty dcProp : obj.getPropSet()) {
         // Paths outside the table are left to handleParentProperty.
         if (BASIC_PROPS_MAP.containsKey(dcProp.getName())) {
            final DC_PROPS prop = BASIC_PROPS_MAP.get(dcProp.getName());
            setAttribute(dcCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dcProp.getVal()));
         } else {
            handleParentProperty(dcCO, dcProp);
         }
      }
      return dcCO;
   }

   public CPDatacenter getDatacenter(String dcMoid)
         throws CPVcSubsystemException, CPVcException {
      // A cache hit returns directly; a miss runs a non-extended refresh and returns its result.
      CPDatacenter dcCO = moidCache.get(dcMoid);
      if (dcCO == null) {
         dcCO = refreshObject(dcMoid, false);
      }
      return dcCO;
   }

   @Override
   public CPDatacenter refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      // Builds a datacenter reference from the moid and narrows the base result to CPDatacenter.
      return (CPDatacenter) super.refreshObject(
            MoType.DATACENTER.getMoRef(moid), extended);
   }


}
