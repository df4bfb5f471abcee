/*
 * Loads compute resources and clusters from vCenter property results into CPComputeResource
 * objects kept per moid. Each fetched property name is mapped through CR_PROPS to a field of the
 * object's BasicProperties, with a transform applied to the raw value. Properties outside the map
 * go to the parent handling of ObjectStore. Lookups by moid fall back to refreshObject on a cache
 * miss. The skip-maintenance flag is read from a custom field whose key is fetched when the store
 * is built.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ClusterConfigInfoEx;
import com.vmware.vim25hic.ComputeResourceSummary;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents the compute resource store that will be part of Cache and
 * will have compute resource in Cache.
 */
public class ComputeResourceStore extends ObjectStore {

   ComputeResourceStore(CacheManager cm) {
      super(cm);
      // The key is stored in a static field read by the VALUE transform, so the most recently
      // built store sets it for all instances. When it is null, every skipMaintenance value is
      // false.
      customFieldKey = cm.getCustomFieldKey(MoType.COMPUTE_RESOURCE);
   }

   /**
    * moidCache maintains the mapping between compute resource Moid to compute
    * resource object.
    */
   private final Map<String, CPComputeResource> moidCache = new HashMap<String, CPComputeResource>();

   /**
    * Keyed by the property name requested from vCenter; its key set is the property list returned
    * by getBasicPropsList.
    */
   private static final Map<String, CR_PROPS> BASIC_PROPS_MAP;

   public static final String CUSTOM_FIELD_NAME_FOR_SKIP_MAINTENANCE = "InstantClone.SkipMaintenance";
   private static Integer customFieldKey;

   private enum CR_PROPS {
      HOST("host", Set.class, "hosts", Util.MOR_SET_TRANSFORM),
      SUMMARY("summary", ComputeResourceSummary.class, "summary", Util.NO_TRANSFORM),
      CONFIGURATIONEX("configurationEx", ClusterConfigInfoEx.class, "configurationEx", Util.NO_TRANSFORM),
      DATASTORE("datastore", Set.class, "datastores", Util.MOR_SET_TRANSFORM),
      /**
       * Scans the custom field values for the entry with the stored key. A value parsing to 1
       * gives true; any other number, a non-number, a missing key or a null array gives false. For
       * example, "1" gives true, while "0" or "yes" gives false.
       */
      VALUE("value", Boolean.class, "skipMaintenance", new Util.Transformable<Object, Boolean>() {
         @Override
         public Boolean transform(Object param) {
            ArrayOfCustomFieldValue fieldValueArray = (ArrayOfCustomFieldValue) param;
            if (customFieldKey == null || fieldValueArray == null || fieldValueArray.getCustomFieldValue() == null) {
               return false;
            }
            for (CustomFieldValue fieldValue : fieldValueArray.getCustomFieldValue()) {
               CustomFieldStringValue fieldStringValue = (CustomFieldStringValue) fieldValue;
               if (fieldStringValue.getKey() == customFieldKey) {
                  try {
                     return 1 == Integer.valueOf(fieldStringValue.getValue()).intValue();
                  } catch (NumberFormatException e) {
                     return false;
                  }
               }
            }
            return false;
         }
      });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private CR_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   static {
      BASIC_PROPS_MAP = new HashMap<String, CR_PROPS>();
      for (CR_PROPS prop : CR_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   @Override
   protected String getType() {
      return MoType.COMPUTE_RESOURCE.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPComputeResource handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();

      CPComputeResource crCO = null;
      // Only the get-or-create step runs under the write lock, so two results for the same moid
      // share one object; properties are set after the lock is released.
      this.storeWriteLock.lock();
      try {
         crCO = moidCache.get(mor.getValue());
         if (crCO == null) {
            crCO = new CPComputeResource(this, mor.getValue());
            moidCache.put(crCO.getMoid(), crCO);
         }
      } finally {
         this.storeWriteLock.unlock();
      }

      for (DynamicProperty dProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            CR_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(crCO.basic, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(crCO, dProp);
         }
      }

      // The cluster flag comes from the reference type, not from any property, and is only ever
      // set to true here.
      if (MoType.CLUSTER_COMPUTE_RESOURCE.toString().equals(mor.getType())) {
         crCO.setCluster(true);
      }

      return crCO;
   }

   @Override
   public CPComputeResource refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      return (CPComputeResource) this.refreshObject(MoType.COMPUTE_RESOURCE.getMoRef(moid), extended);
   }

   /**
    * Gets the CP Compute resource for the input compute resource Moid.
    * @param crMoid Compute resource moid
    * @return Compute resource object
    */
   public CPComputeResource getComputeResource(String crMoid) throws CPVcSubsystemException, CPVcException {
      CPComputeResource crCO = this.moidCache.get(crMoid);
      if (crCO == null) {
         // A miss loads the object through refreshObject with extended set to false.
         crCO = this.refreshObject(crMoid, false);
      }
      return crCO;
   }

   /**
    * Gets all cached compute resources that are clusters.
    */
   public Set<CPComputeResource> getAllClusterComputeResources() {
      Set<CPComputeResource> clusterResourceOnly;
      // The write lock is held while streaming so that handleObject cannot add entries to the map
      // during the iteration.
      this.storeWriteLock.lock();
      try {
         clusterResourceOnly =
            moidCache.entrySet().stream().map(me -> me.getValue()).filter(cpResource -> cpResource.IsCluster())
               .collect(Collectors.toSet());
      } finally {
         this.storeWriteLock.unlock();
      }
      return clusterResourceOnly;
   }

   /**
    * Gets the compute resource. The cache is not refreshed if object is not found in cache.
    * @param crMoid The moid
    * @return The CPComputeResource
    */
   public CPComputeResource getCRNoRefresh(String crMoid) {
      // Returns null on a miss and never contacts vCenter.
      return this.moidCache.get(crMoid);
   }
}
