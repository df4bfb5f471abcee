/*
 * Caches virtual machine snapshots by moid, fetching their device list. Unlike the other stores,
 * its property spec names only the snapshot's own properties, without the core name and parent.
 * The basic path set used for refreshes is the one getBasicPropertySpec last stored. handleObject
 * gets or creates the snapshot under the write lock and then sets its devices.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.ArrayOfVirtualDevice;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;
import com.vmware.vim25hic.VirtualDevice;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SnapshotStore extends ObjectStore {

   public SnapshotStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPSnapshot> moidCache = new HashMap<String, CPSnapshot>();

   private static final Map<String, SS_PROPS> BASIC_PROPS_MAP = new HashMap<String, SS_PROPS>();

   /**
    * Set only by getBasicPropertySpec, so getBasicPathSet returns null until that method has run
    * at least once.
    */
   private String[] ssPathSet;

   static {
      for (final SS_PROPS prop : SS_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }

   private enum SS_PROPS {

      DEVICES("config.hardware.device", VirtualDevice[].class, "devices",
            new Util.Transformable<Object, VirtualDevice[]>() {
               @Override
               public VirtualDevice[] transform(Object param) {
                  // The device list from config.hardware.device is copied into an array; an empty
                  // list gives an empty array.
                  ArrayOfVirtualDevice deviceArray = (ArrayOfVirtualDevice) param;
                  return deviceArray.getVirtualDevice().toArray(new VirtualDevice[0]);
               }
            });

      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private SS_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.SNAPSHOT.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected PropertySpec getBasicPropertySpec() {
      // Builds the path set from the snapshot properties alone and saves it in ssPathSet as a side
      // effect, which later basic refreshes then use.
      List<String> propsList = new LinkedList<String>();
      propsList.addAll(getBasicPropsList());
      ssPathSet = propsList.toArray(new String[propsList.size()]);

      final PropertySpec ps = new PropertySpec();
      ps.setAll(Boolean.FALSE);
      ps.setType(getType());
      ps.getPathSet().addAll(Arrays.asList(ssPathSet));
      return ps;
   }

   @Override
   protected String[] getBasicPathSet() {
      return ssPathSet;
   }

   @Override
   protected CPSnapshot handleObject(ObjectContent obj) {
      final ManagedObjectReference mor = obj.getObj();
      CPSnapshot ssCO = null;

      // Lookup and insertion happen under one write lock, so concurrent refreshes of one moid end
      // with a single cached snapshot.
      storeWriteLock.lock();
      try {
         ssCO = moidCache.get(mor.getValue());
         if (ssCO == null) {
            ssCO = new CPSnapshot(this, mor.getValue());
            moidCache.put(ssCO.getMoid(), ssCO);
         }
      } finally {
         storeWriteLock.unlock();
      }
      for (final DynamicProperty dProp : obj.getPropSet()) {
         // The device property goes to the basic part. Anything else falls through to the core
         // property handling, which logs and ignores unknown names.
         if (BASIC_PROPS_MAP.containsKey(dProp.getName())) {
            SS_PROPS prop = BASIC_PROPS_MAP.get(dProp.getName());
            setAttribute(ssCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(dProp.getVal()));
         } else {
            handleParentProperty(ssCO, dProp);
         }
      }
      return ssCO;
   }

   @Override
   public CPSnapshot refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      return (CPSnapshot) refreshObject(MoType.SNAPSHOT.getMoRef(moid), extended);
   }

   public CPSnapshot getSnapshot(String ssMoid) throws CPVcSubsystemException, CPVcException {
      // A miss refreshes with the basic path set, which depends on getBasicPropertySpec having
      // been called first.
      CPSnapshot ssCO = moidCache.get(ssMoid);
      if (ssCO == null) {
         ssCO = refreshObject(ssMoid, false);
      }
      return ssCO;
   }
}
