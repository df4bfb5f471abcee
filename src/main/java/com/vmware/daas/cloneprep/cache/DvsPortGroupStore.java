/*
 * Caches distributed port group objects by moid and keeps each one's free-port count alongside its
 * properties. getBasicPropsList requests only the PG_PROPS paths whose version tag the connected
 * server supports. handleObject finds or creates the cached object under the write lock and stores
 * known properties through each entry's transform. It then asks the cache manager for the
 * free-port count using the switch moid and port group key it has just stored, so the count
 * depends on those two values being set. refreshObject wraps the base refresh and logs the
 * resulting count.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.vimclient.Version;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class DvsPortGroupStore extends ObjectStore {

   private static final Logger logger = Logger.getLogger(DvsPortGroupStore.class);
   /**
    * Each entry maps a property path to an attribute name, type and transform, plus a compat tag;
    * the four-argument constructor tags entries NONE.
    */
   private static enum PG_PROPS {
      DVS_MOID("config.distributedVirtualSwitch", String.class, "dvsMoid",
            Util.MOID_TRANSFORM),
      NUM_PORTS("config.numPorts", Integer.class, "numPorts", Util.NO_TRANSFORM),
      AUTO_EXPAND("config.autoExpand", Boolean.class, "isAutoExpand",
            Util.NO_TRANSFORM),
      PORT_GROUP_KEY("key", String.class, "portGroupKey", Util.NO_TRANSFORM),
      /**
       * The raw config.type string is converted into a BindingType by getBindingType.
       */
      BINDING_TYPE("config.type", CPDvsPortGroup.BindingType.class,
            "bindingType",
            new Util.Transformable<Object, CPDvsPortGroup.BindingType>() {

               @Override
               public CPDvsPortGroup.BindingType transform(Object type) {
                  return CPDvsPortGroup.BindingType.getBindingType((String)type);
               }
            }
       ),
      /**
       * Tagged VC70, so it is requested only when the server version is compatible with that tag.
       */
      BACKING_TYPE("config.backingType", String.class, "backingType",
            Util.NO_TRANSFORM, Version.COMPAT.VC70);

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;
      Version.COMPAT compat;

      private PG_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this(val, clazz, propName, tr, Version.COMPAT.NONE);
      }

      private PG_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr, Version.COMPAT compat) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
         this.compat = compat;
      }
   }

   private final Map<String, CPDvsPortGroup> moidCache = new HashMap<>();

   private static final Map<String, PG_PROPS> BASIC_PROPS_MAP =
         new HashMap<>();

   static {
      for (final PG_PROPS prop : PG_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   public DvsPortGroupStore(CacheManager cm) {
      super(cm);
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      // The filter runs on every call, so the list follows the cache manager's current server
      // version; e.g. against a server not compatible with VC70, config.backingType is left out.
      return BASIC_PROPS_MAP.entrySet().stream()
            .filter(e -> cm.getVcVersion().isCompatible(e.getValue().compat))
            .map(e -> e.getKey()).collect(Collectors.toList());
   }

   public CPDvsPortGroup getDvsPortGroup(String pgMoid)
         throws CPVcSubsystemException, CPVcException {
      // A cache hit returns directly; a miss does a non-extended refresh.
      CPDvsPortGroup pgCO = moidCache.get(pgMoid);
      if (pgCO == null) {
         pgCO = (CPDvsPortGroup) refreshObject(pgMoid, false);
      }
      return pgCO;
   }

   @Override
   protected String getType() {
      return MoType.DVS_PORT_GROUP.toString();
   }

   @Override
   protected CachedObject handleObject(ObjectContent obj) {
      final ManagedObjectReference mor = obj.getObj();
      CPDvsPortGroup pgCO = null;
      storeWriteLock.lock();
      try {
         // The lock covers only lookup and insert, so results for the same moid update one object.
         pgCO = moidCache.get(mor.getValue());

         if (pgCO == null) {
            pgCO = new CPDvsPortGroup(this, mor.getValue());
            moidCache.put(pgCO.getMoid(), pgCO);
         }
      } finally {
         storeWriteLock.unlock();
      }

      for (final DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {

            final PG_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(pgCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(pgCO, dProp);
         }
      }

      // Runs after the property loop so it reads the dvsMoid and portGroupKey set above. A
      // CPVcException is logged and setNumFreePorts is skipped, but the object is still returned.
      try {
         pgCO.setNumFreePorts(
            cm.getDvsFreePorts(pgCO.getDvsMoid(), pgCO.getPortGroupKey()));
      } catch (CPVcException e) {
         logger.error("Failed to retrieve number of free ports for port group: "
               + pgCO.getName(), e);
      }

      return pgCO;
   }

   @Override
   public CachedObject refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      CPDvsPortGroup pg =  (CPDvsPortGroup) super.refreshObject(
            MoType.DVS_PORT_GROUP.getMoRef(moid), extended);
      log.info("After Cache refresh for DvsPortGroup " + pg.getName() +
         ", number of free ports = " + pg.getNumFreePorts());
      return pg;
   }

   public List<CPDvsPortGroup> getDvsPortGroupByDatacenter(String dcMoid)
         throws CPVcSubsystemException, CPVcException {
      final List<CPDvsPortGroup> ret = new ArrayList<>();
      final List<CPDvsPortGroup> pgs;
      storeWriteLock.lock();
      try {
         // Takes a snapshot under the lock, then filters by datacenter moid outside it;
         // StringUtils.equals also matches two nulls.
         pgs = new ArrayList<>(moidCache.values());
      } finally {
         storeWriteLock.unlock();
      }
      for (final CPDvsPortGroup pg : pgs) {
         if (StringUtils.equals(dcMoid, pg.getDataCenterMoid())) {
            ret.add(pg);
         }
      }
      return ret;
   }
}
