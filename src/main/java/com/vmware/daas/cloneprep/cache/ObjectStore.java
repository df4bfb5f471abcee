/*
 * Caches vSphere managed objects of one type and fills them from property fetches. The constructor
 * builds two property path lists from the core properties plus whatever a subclass adds.
 * refreshObject picks one of those lists, has the CacheManager fetch those properties, and hands
 * the result to the subclass's handleObject. handleObject finds or creates the cached object and
 * writes each property through handleParentProperty or setAttribute. Subclasses guard their own
 * caches with the shared read/write lock.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.vdi.logger.Logger;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;
import com.vmware.vim25hic.PropertySpec;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.beanutils.BeanUtils;

/**
 * ObjectStore base class. This class is a container for all cached objects for certain VM object
 * type. It provides similar, easy to use interface for all its subclasses. Subclasses can add on to
 * these interfaces to provide more useful API.
 *
 */
public abstract class ObjectStore {

   protected static final Logger log = Logger.getLogger(ObjectStore.class);

   /**
    * Properties every cached type gets. val is the property path requested from the server, clazz
    * is the type the converted value must have, propName is the bean property set on the object's
    * core part, and trans is the conversion applied to the raw value first.
    */
   private enum CORE_PROPS {

      NAME("name", String.class, "name"),
      PARENT("parent", CachedObject.ParentAttr.class, "parentAttr",
            new Util.Transformable<Object, CachedObject.ParentAttr>() {
         @Override
         public CachedObject.ParentAttr transform(Object param) {
            // The parent arrives as a managed object reference; only its value and type are kept,
            // in a ParentAttr.
            ManagedObjectReference mor = (ManagedObjectReference) param;
            return new CachedObject.ParentAttr(mor.getValue(), mor.getType());
         }
      });
      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private CORE_PROPS(String val, Class<?> clazz, String propName) {
         this(val, clazz, propName, Util.NO_TRANSFORM);
      }

      private CORE_PROPS(String val, Class<?> clazz, String propName, Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }
   /**
    * Keyed by property path, so a DynamicProperty's name finds its CORE_PROPS entry directly;
    * filled once in the static block below.
    */
   private static Map<String, CORE_PROPS> CORE_PROPS_MAP = new HashMap<String, CORE_PROPS>();

   static {
      for (final CORE_PROPS prop : CORE_PROPS.values()) {
         CORE_PROPS_MAP.put(prop.val, prop);
      }
   }

   /**
    * Shared by subclasses to guard their moid caches; the base class never takes this lock itself.
    */
   protected final ReentrantReadWriteLock storeLock = new ReentrantReadWriteLock();
   protected final Lock storeReadLock = storeLock.readLock();
   protected final Lock storeWriteLock = storeLock.writeLock();
   private String[] basicPathSet;
   private String[] extendedPathSet;
   protected final CacheManager cm;

   /**
    * Subclass overrides of getBasicPropsList and getExtendedPropsList run inside this constructor,
    * before the subclass's instance fields are initialised, so those overrides may rely only on
    * static state.
    */
   public ObjectStore(CacheManager cm) {
      this.cm = cm;
      List<String> propsList = new LinkedList<String>();
      propsList.addAll(CORE_PROPS_MAP.keySet());
      propsList.addAll(getBasicPropsList());
      // The basic set is copied out before the extended paths are appended, so the extended set is
      // always the basic set followed by the extended paths. For example, a subclass adding owner
      // gets name, parent and owner as its basic set, with the core entries in map order.
      basicPathSet = propsList.toArray(new String[propsList.size()]);
      propsList.addAll(getExtendedPropsList());
      extendedPathSet = propsList.toArray(new String[propsList.size()]);
   }

   protected PropertySpec getBasicPropertySpec() {
      final PropertySpec ps = new PropertySpec();
      ps.setAll(Boolean.FALSE);
      ps.setType(getType());
      ps.getPathSet().addAll(Arrays.asList(basicPathSet));
      return ps;
   }

   protected String[] getBasicPathSet() {
      return basicPathSet;
   }

   public String[] getExtendedPathSet() {
      return extendedPathSet;
   }

   protected Collection<String> getBasicPropsList() {
      return Collections.<String> emptyList();
   }

   protected Collection<String> getExtendedPropsList() {
      return Collections.<String> emptyList();
   }

   protected abstract String getType();

   /**
    * Despite the name, this resolves either core property, name or parent, onto co.core after
    * applying its transform. A property that the subclass did not claim and that is not core is
    * logged and dropped.
    */
   protected void handleParentProperty(CachedObject co, final DynamicProperty dProp) {
      if (CORE_PROPS_MAP.containsKey(dProp.getName())) {
         CORE_PROPS prop = CORE_PROPS_MAP.get(dProp.getName());
         setAttribute(co.core, prop.propName, prop.clazz, prop.trans.transform(dProp.getVal()));
      } else {
         log.warn("Unknown property type " + dProp.getName() + ". Ignoring.");
      }
   }

   /**
    * A null value is written as is. A value of the wrong type is logged and skipped rather than
    * thrown, and a reflective failure ends in Assert.fail.
    */
   protected void setAttribute(Object obj, String propName, Class<?> clazz, Object val) {
      try {
         if (val == null || clazz.isAssignableFrom(val.getClass())) {
            BeanUtils.setProperty(obj, propName, clazz.cast(val));
         } else {
            log.warn("Current property type: " + val.getClass().getName() + " for " + propName
                  + " is not correct property type: " + clazz.getName() + ". Ignoring.");
         }
      } catch (IllegalAccessException | InvocationTargetException e) {
         Assert.fail("Unable to set " + propName, e);
      }
   }

   protected abstract CachedObject handleObject(ObjectContent obj);

   public abstract CachedObject refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException;

   /**
    * The extended flag chooses the longer path set. The fetched ObjectContent goes to
    * handleObject, which updates or creates the cached instance, so the object returned is the
    * cached one.
    */
   protected CachedObject refreshObject(ManagedObjectReference moRef, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      String[] pathSet = extended ? getExtendedPathSet() : getBasicPathSet();
      ObjectContent obj = cm.populateProperties(moRef, pathSet);
      CachedObject co = handleObject(obj);
      return co;
   }

   /**
    * Goes through the CacheManager, so an object of any store's type can be looked up from here.
    */
   public CachedObject getObject(String type, String moid)
         throws CPVcSubsystemException, CPVcException {
      return cm.getObject(type, moid);
   }
}
