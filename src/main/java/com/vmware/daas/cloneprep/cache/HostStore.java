/*
 * Caches VC host objects, indexed by moid and by name, and builds each one from property updates
 * sent by VC. The store asks VC for a set of host property paths, with fewer paths for VCs that
 * are not 6.5-compatible. handleObject runs each returned value through that property's transform
 * and writes it onto the host's basic data, passing unknown names to the parent store. It then
 * derives vGPU state and indexes the host by name. Lookups read the moid map and fall back to a
 * refresh from VC on a miss; map writes and the full copy run under storeWriteLock.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.vimclient.Version;
import com.vmware.vim25hic.ArrayOfCustomFieldValue;
import com.vmware.vim25hic.ArrayOfHostGraphicsInfo;
import com.vmware.vim25hic.ArrayOfManagedObjectReference;
import com.vmware.vim25hic.CustomFieldStringValue;
import com.vmware.vim25hic.CustomFieldValue;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.HostGraphicsConfig;
import com.vmware.vim25hic.HostGraphicsInfo;
import com.vmware.vim25hic.HostSystemConnectionState;
import com.vmware.vim25hic.HostSystemPowerState;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cache for each instance of Host managed object on VC.
 *
 * Host and related stub properties will be handled in this class.
 *
 */
public class HostStore extends ObjectStore{

   public HostStore(CacheManager cm) {
      super(cm);
      // customFieldKey is static, so each new store replaces the key that the VALUE transform of
      // every store compares against; it must be set before any "value" property is transformed.
      customFieldKey = cm.getCustomFieldKey(MoType.HOST);
   }

   /**
    * Map to store actual data instances of Host(cloneprep object).
    */
   private final Map<String,CPHost> moidCache = new HashMap<String,CPHost>();
   /**
    * Filled at the end of each handleObject pass, so the key is the host name after that update; a
    * host arriving later under the same name replaces the earlier entry.
    */
   private final Map<String,CPHost> nameCache = new HashMap<String,CPHost>();

   /**
    * Host properties fetched from VC, each mapped to an attribute of the host's basic data.
    * Properties with a minimum version are only requested from VCs compatible with that version.
    */
   private static enum HOST_PROPS {
      PROD_VERSION("config.product.version", String.class, "productVersion"),
      PROD_API_VERSION("config.product.apiVersion", String.class, "productApiVersion"),
      NUM_OF_CORES("hardware.cpuInfo.numCpuCores", Short.class, "numOfCores"),
      TOTAL_CPU_HZ("hardware.cpuInfo.hz", Long.class, "totalCpuInMHzPerCore"),
      TOTAL_MEM_MB("hardware.memorySize", Long.class, "totalMemInMB"),
      OVERALL_CPU_USAGE("summary.quickStats.overallCpuUsage", Integer.class, "overallCpuUsageInMHz"),
      OVERALL_MEM_USAGE("summary.quickStats.overallMemoryUsage", Integer.class, "overallMemUsageInMB"),
      NUM_OF_VMS("vm", Integer.class, "numOfVms",
            new Util.Transformable<Object, Integer>() {
               @Override
               public Integer transform(Object param) {
                  // Counts the VM references on the host, for example three MoRefs give 3; a null
                  // list counts as 0.
                  ArrayOfManagedObjectReference vmArray = (ArrayOfManagedObjectReference)param;
                  List<ManagedObjectReference> vmMors = vmArray.getManagedObjectReference();
                  if (vmMors != null) {
                     return vmMors.size();
                  }
                  return 0;
               }
            }),
      DATASTORE("datastore", Set.class, "datastores", Util.MOR_SET_TRANSFORM),
      CONNECTION_STATE("runtime.connectionState", HostSystemConnectionState.class, "connectionState"),
      POWER_STATE("runtime.powerState", HostSystemPowerState.class, "powerState"),
      IN_MAINTENANCE_MODE("runtime.inMaintenanceMode", Boolean.class, "inMaintenanceMode"),
      VALUE("value", Integer.class, "adminRequestedMaintenanceValue",
            new Util.Transformable<Object, Integer>() {
               @Override
               public Integer transform(Object param) {
                  ArrayOfCustomFieldValue fieldValueArray = (ArrayOfCustomFieldValue)param;
                  // Scans the custom fields for the one whose key matches customFieldKey and
                  // parses its string value, so "2" gives 2; a null key or array, or no matching
                  // field, gives 0.
                  if (customFieldKey != null &&  fieldValueArray!= null &&
                          fieldValueArray.getCustomFieldValue() != null) {
                     for (CustomFieldValue fieldValue : fieldValueArray.getCustomFieldValue()) {
                        CustomFieldStringValue fieldStringValue = (CustomFieldStringValue) fieldValue;
                        if (fieldStringValue.getKey() == customFieldKey.intValue()) {
                           try {
                              return Integer.valueOf(fieldStringValue.getValue());
                           } catch(NumberFormatException nf) { //if parsing error or integer is not set, pretend as 0
                              return 0;
                           }
                        }
                     }
                  }
                  return 0;
               }
            }),
      GRAPHIC_INFOS("config.graphicsInfo", CPHost.VgpuInfo[].class, "graphicsInfo",
            new Util.Transformable<Object, CPHost.VgpuInfo[]>() {
               @Override
               public CPHost.VgpuInfo[] transform(Object param) {
                  ArrayOfHostGraphicsInfo gInfoArray = (ArrayOfHostGraphicsInfo)param;
                  // Builds one VgpuInfo per non-null graphics entry, keeping only the moid strings
                  // of the VMs on it; a null input yields an empty array rather than null.
                  List<CPHost.VgpuInfo> gpuInfos = new ArrayList<CPHost.VgpuInfo>();
                  if(gInfoArray != null && gInfoArray.getHostGraphicsInfo() != null) {
                     for(HostGraphicsInfo gInfo : ((ArrayOfHostGraphicsInfo) param).getHostGraphicsInfo()) {
                        if (gInfo != null) {
                           CPHost.VgpuInfo info = new CPHost.VgpuInfo();
                           info.graphicType = gInfo.getGraphicsType();
                           info.memorySizeInKB = gInfo.getMemorySizeInKB();
                           Set<String> vmSet = new HashSet<String>();
                           if (gInfo.getVm() != null) {
                              for (ManagedObjectReference mor : gInfo.getVm()) {
                                 vmSet.add(mor.getValue());
                              }
                           }
                           info.runningVms = vmSet;
                           gpuInfos.add(info);
                        }
                     }
                  }
                  return gpuInfos.toArray(new CPHost.VgpuInfo[gpuInfos.size()]);
               }
            }
      ),
      SUPPORTED_GPU_PROFILES("config.sharedPassthruGpuTypes", String[].class, "vgpuProfiles", Util.STRING_ARRAY_TRANSFORM),
      SHARED_GPU_ASSIGNMENT_POLICY("config.graphicsConfig", CPHost.GPU_ASSIGNMENT_POLICY.class,
                                   "gpuAssignmentPolicy", Version.VERSION_6_5_0,
            new Util.Transformable<Object, CPHost.GPU_ASSIGNMENT_POLICY>() {
               @Override
               public CPHost.GPU_ASSIGNMENT_POLICY transform(Object param) {
                  if (param != null) {
                     HostGraphicsConfig graphicsConfig = (HostGraphicsConfig) param;
                     // The VC policy string is upper-cased to match the enum constant name, so
                     // "performance" is looked up as PERFORMANCE.
                     return CPHost.GPU_ASSIGNMENT_POLICY.valueOf(graphicsConfig
                           .getSharedPassthruAssignmentPolicy().toUpperCase());
                  }
                  return null;
               }
            });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Version minVersion;
      private Util.Transformable<Object, ?> trans;

      private HOST_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, null, Util.NO_TRANSFORM);
      }

      private HOST_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this(val, clazz, propName, null, tr);
      }

      /**
       * The shorter constructors delegate here with a null minVersion, so those properties are
       * requested from every VC; the three-argument form also uses NO_TRANSFORM.
       */
      private HOST_PROPS(String val, Class<?> clazz, String propName, Version minVersion,
                         Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.minVersion = minVersion;
         this.trans = tr;
      }
   };

   private static final Map<String, HOST_PROPS> BASIC_PROPS_MAP = new HashMap<String, HOST_PROPS>();
   private static final Map<String, HOST_PROPS> BASIC_PROPS_MAP_60 = new HashMap<String, HOST_PROPS>();

   static {
      for(HOST_PROPS prop : HOST_PROPS.values()) {
         // A property goes into the pre-6.5 map only if it has no minVersion or its minVersion is
         // not 6.5-compatible; every property goes into the full map, so the full map is a
         // superset of the pre-6.5 map.
         if (prop.minVersion == null || !prop.minVersion.isCompatibleWith_6_5_0()) {
            BASIC_PROPS_MAP_60.put(prop.val, prop);
         }
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   public static final String CUSTOM_FIELD_NAME_FOR_MAINTENANCE="InstantClone.Maintenance";
   /**
    * Different states that host can be in. This is stored as an admin requested maintenance get from host custom field.
    */
   public static int ADMIN_REQUESTED_MAINTENANCE = 0x1;
   public static int READY_FOR_ADMIN_REQUESTED_MAINTENANCE = 0x2;

   private static Integer customFieldKey;

   @Override
   protected String getType() {
      return MoType.HOST.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      // The returned keys are the VC property paths requested for each host, chosen by the
      // connected VC's version.
      if (!cm.getVcVersion().isCompatibleWith_6_5_0()) {
         return BASIC_PROPS_MAP_60.keySet();
      }
      return BASIC_PROPS_MAP.keySet();
   }

   /**
    * Runs after a host's properties are applied. It marks each device supported only when its
    * graphic type equals the host's graphics type string. Unsupported devices keep their earlier
    * count and profile.
    */
   private void handleVGpu(CPHost hCO) {
      if (hCO.getVgpuInfos() == null) {
         return;
      }
      for(CPHost.VgpuInfo gpuInfo : hCO.getVgpuInfos()) {
         gpuInfo.isGPUSupported = hCO.getGraphicsTypeString().equals(gpuInfo.getGraphicType());
         if (gpuInfo.isGPUSupported && gpuInfo.runningVms != null) {
            gpuInfo.numOfRunningVms = gpuInfo.runningVms.size();
            // The active profile of the device is taken from the first VM running on it.
            if (gpuInfo.runningVms.size() > 0) {
               // runningVms is a HashSet, so which VM counts as first depends on its iteration
               // order.
               String vmMoid = gpuInfo.runningVms.iterator().next();
               try {
                  // If the lookup throws, the error is logged and activeProfileId keeps its
                  // previous value.
                  gpuInfo.activeProfileId = cm.getVirtualMachineVgpuProfile(vmMoid);
               } catch (Exception e) {
                  log.error("Failed to populate active profile id for vGPU device.", e);
               }
            } else {
               // A supported device with no running VMs has its active profile cleared.
               gpuInfo.activeProfileId = null;
            }
         }
      }
   }

   @Override
   protected CPHost handleObject(ObjectContent obj) {
      ManagedObjectReference mor = obj.getObj();
      CPHost hCO = null;
      // The lock covers only the lookup-and-insert, so two updates for the same moid end up on one
      // host object.
      storeWriteLock.lock();
      try {
         hCO = moidCache.get(mor.getValue());
         if(hCO == null) {
            //if host is not created already, create new host.
            hCO = new CPHost(this, mor.getValue());
            moidCache.put(hCO.getMoid(), hCO);
         }
      } finally {
         storeWriteLock.unlock();
      }
      //for each property handle the change.
      for (DynamicProperty dProp : obj.getPropSet()) {
         // The full map is used here whatever the VC version; an older VC is simply never asked
         // for the 6.5-only paths.
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            HOST_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(hCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            //Handle parent property or Error.
            handleParentProperty(hCO, dProp);
         }
      }
      // Must follow the property loop, because it reads the graphics info and graphics type set
      // during this same update.
      handleVGpu(hCO);
      storeWriteLock.lock();
      try {
         // Done after the properties are applied, so the key reflects any name change carried in
         // this update.
         nameCache.put(hCO.getName(), hCO);
      } finally {
         storeWriteLock.unlock();
      }
      // Only a warning: the host is still cached and returned even when it is not available for
      // provisioning.
      if (!hCO.isAvailableForProvisioning()) {
         log.warn("Host: " + hCO.getMoid() + " not available for provisioning. ConnectionState="
         + hCO.getConnectionState().value() + ", PowerState=" + hCO.getPowerState().value()
         + ", MaintenanceMode=" + hCO.isInMaintenanceMode() + ", AdminRequestedMaintenance="
         + hCO.getAdminRequestedMaintenanceValue() + ", MarkedAsFailed=" + hCO.isMarkAsFailed()
         + ", " + hCO.getHostVersion());
      }

      return hCO;
   }

   @Override
   public CPHost refreshObject(String moid, boolean extended) throws CPVcSubsystemException, CPVcException {
      // Turns the moid into a host MoRef, passes extended through unchanged, and narrows the
      // generic result to CPHost.
      return (CPHost) super.refreshObject(MoType.HOST.getMoRef(moid), extended);
   }

   /*
    * Get the Host corresponding to provided MOID
    */
   public CPHost getHost(String hostMoid) throws CPVcSubsystemException, CPVcException {
      // A hit returns the cached host without contacting VC, so its data is only as fresh as the
      // last update; a miss triggers a non-extended refresh.
      CPHost hostCO = moidCache.get(hostMoid);
      if(hostCO == null) {
         hostCO = refreshObject(hostMoid, false);
      }
      return hostCO;
   }

   /**
    * Returns null on a miss and never contacts VC.
    */
   CPHost getHostNoRefresh(String hostMoid) {
      return moidCache.get(hostMoid);
   }

   /*
    * Returns the Host corresponding to each MOID OR null if requested for no MOIDs
    */
   public List<CPHost> getAllHostsByMoids(Set<String> moids) throws CPVcSubsystemException, CPVcException {
      // A null set gives null, while an empty set gives an empty list; the order of the results
      // follows the set's iteration order.
      if(moids == null) {
         return null;
      }
      List<CPHost> ret = new ArrayList<CPHost>();
      for(String moid : moids) {
         ret.add(getHost(moid));
      }
      return ret;
   }

   public List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException {
      List<CPHost> ret = new ArrayList<CPHost>();
      // Copies the values under the lock, so the caller gets its own list of the hosts cached at
      // that moment.
      storeWriteLock.lock();
      try {
         ret.addAll(moidCache.values());
      } finally {
         storeWriteLock.unlock();
      }
      return ret;
   }

   public List<CPHost> getAllNonMaintenanceHosts(Set<String> moids) throws CPVcSubsystemException, CPVcException{
      if(moids == null) {
         return null;
      }
      List<CPHost> ret = new ArrayList<CPHost>();
      for(String moid : moids) {
         CPHost hostCO = getHost(moid);
         // A host is left out if it is in maintenance, has maintenance requested, is entering
         // maintenance or standby, or is in standby; every other host is added.
         if(hostCO.isInMaintenanceMode() || hostCO.isMaintenanceRequested() || hostCO.isEnteringMaintenanceOrStandbyMode() || hostCO.isStandBy()) {
            continue;
         }
         ret.add(getHost(moid));
      }
      return ret;
   }

}
