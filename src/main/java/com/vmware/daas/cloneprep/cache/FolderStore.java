/*
 * Caches folder objects by moid and answers lookups by name, by datacenter and by internal folder
 * role. Folders enter the cache through handleObject when property results arrive, or directly
 * through addFolderToCache with just a name and a folder parent. They leave through
 * removeFolderFromCache. updateDisabledMethods edits a cached folder in place and requires it to
 * be present. The search methods read or copy the cache under the read lock and match names
 * ignoring case.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPInternalErrorException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vim25hic.DynamicProperty;
import com.vmware.vim25hic.ManagedObjectReference;
import com.vmware.vim25hic.ObjectContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderStore extends ObjectStore {

   FolderStore(CacheManager cm) {
      super(cm);
   }

   private final Map<String, CPFolder> moidCache = new HashMap<>();

   /**
    * Keyed by property path; the static block fills it from FD_PROPS even though the enum is
    * declared after it, since the enum class initializes on first use.
    */
   private static final Map<String, FD_PROPS> BASIC_PROPS_MAP =
         new HashMap<>();

   static {
      for (final FD_PROPS prop : FD_PROPS.values()) {
         BASIC_PROPS_MAP.put(prop.val, prop);
      }
   }
   private static enum FD_PROPS {
      /**
       * disabledMethod becomes a String array and childEntity an array of type and id pairs,
       * through the named transforms.
       */
      DISABLE_METHOD("disabledMethod", String[].class, "disabledMethod",
            Util.STRING_ARRAY_TRANSFORM),
      CHILD_ENTITY("childEntity", MoType.MoTypeIdPair[].class, "childEntity",
            Util.MOR_TYPE_ID_ARRAY_TRANSFORM);
      private String val;
      private Class<?> clazz;
      private String propName;
      private Util.Transformable<Object, ?> trans;

      private FD_PROPS(String val, Class<?> clazz, String propName,
            Util.Transformable<Object, ?> tr) {
         this.val = val;
         this.clazz = clazz;
         this.propName = propName;
         this.trans = tr;
      }
   }

   @Override
   protected String getType() {
      return MoType.FOLDER.toString();
   }

   @Override
   protected Collection<String> getBasicPropsList() {
      return BASIC_PROPS_MAP.keySet();
   }

   @Override
   protected CPFolder handleObject(ObjectContent obj) {

      final ManagedObjectReference mor = obj.getObj();
      CPFolder fCO = null;
      // Only lookup and insert are locked; a folder added earlier by addFolderToCache is reused
      // here and gains its properties.
      storeWriteLock.lock();
      try {
         fCO = moidCache.get(mor.getValue());

         if (fCO == null) {
            // new
            fCO = new CPFolder(this, mor.getValue());
            moidCache.put(fCO.getMoid(), fCO);
         }
      } finally {
         storeWriteLock.unlock();
      }

      for (final DynamicProperty fProp : obj.getPropSet()) {
         if (BASIC_PROPS_MAP.containsKey(fProp.getName())) {
            final FD_PROPS prop = BASIC_PROPS_MAP.get(fProp.getName());
            setAttribute(fCO.basic, prop.propName, prop.clazz,
                  prop.trans.transform(fProp.getVal()));
         } else {
            handleParentProperty(fCO, fProp);
         }
      }
      return fCO;
   }

   public CPFolder getFolder(String folderMoid) throws CPVcSubsystemException,
         CPVcException {
      // A cache hit returns without a server call; refreshAndGetFolder below always refreshes
      // instead.
      CPFolder fCO = moidCache.get(folderMoid);
      if (fCO == null) {
         fCO = refreshObject(folderMoid, false);
      }
      return fCO;
   }

   public CPFolder refreshAndGetFolder(String folderMoid) throws CPVcSubsystemException,
         CPVcException {
      CPFolder fCO = refreshObject(folderMoid, false);
      return fCO;
   }

   public void updateDisabledMethods(String moid, String[] disabledMethods) {

      // A folder missing from the cache raises CPInternalErrorException rather than being fetched;
      // the new array replaces the cached one under the write lock.
      storeWriteLock.lock();
      try {
         CPFolder fCO = moidCache.get(moid);
         if (fCO == null) {
            throw new CPInternalErrorException(
                  "Failed to update cached Folder : " + moid +
                  " for disabled methods since it is not in cache.");
         }
         if (fCO != null) {
            fCO.basic.setDisabledMethod(disabledMethods);
         }
      } finally {
         storeWriteLock.unlock();
      }
   }

   public List<CPFolder> getAllFoldersByName(String name)
         throws CPVcSubsystemException, CPVcException {
      // Holds the read lock for the whole scan; a null name throws NullPointerException here.
      storeReadLock.lock();
      try {
         final List<CPFolder> ret = new ArrayList<>();
         final Collection<CPFolder> folders = moidCache.values();
         for (final CPFolder folder : folders) {
            if (name.equalsIgnoreCase(folder.getName())) {
               ret.add(folder);
            }
         }
         return ret;
      } finally {
         storeReadLock.unlock();
      }
   }

   public CPFolder getFolderForDCByName(String name, String dcMoid)
         throws CPVcSubsystemException, CPVcException {
      List<CPFolder> folders;
      storeReadLock.lock();
      try {
         // Copies under the read lock, then scans without it; when several folders share a name in
         // one datacenter, the first match in map iteration order wins.
         folders = new ArrayList<>(moidCache.values());
      } finally {
         storeReadLock.unlock();
      }
      for (final CPFolder folder : folders) {
         if (name.equalsIgnoreCase(folder.getName())
               && dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
            return folder;
         }
      }
      // Null when no folder matches both name and datacenter.
      return null;
   }

   public Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
         throws CPVcSubsystemException, CPVcException {
      List<CPFolder> folders;
      storeReadLock.lock();
      try {
         folders = new ArrayList<>(moidCache.values());
      } finally {
         storeReadLock.unlock();
      }
      Map<InternalVmType, String> folderTypeAndMoid = new HashMap<>();
      // Each folder is checked against the three configured names in order. When several folders
      // match one role, the last one seen overwrites the map entry, and a role with no match is
      // absent from the map.
      for (final CPFolder folder : folders) {
         if (Util.getInternalTemplateFolderName().equalsIgnoreCase(folder.getName())
               && dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
            folderTypeAndMoid.put(InternalVmType.INTERNAL_TEMPLATE, folder.getMoid());
         } else if (Util.getReplicaVmFolderName().equalsIgnoreCase(folder.getName())
               && dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
            folderTypeAndMoid.put(InternalVmType.REPLICA, folder.getMoid());
         } else if (Util.getParentVmFolderName().equalsIgnoreCase(folder.getName())
               && dcMoid.equalsIgnoreCase(folder.getDataCenterMoid())) {
                folderTypeAndMoid.put(InternalVmType.PARENT, folder.getMoid());
         }
      }

      return folderTypeAndMoid;

   }

   @Override
   public CPFolder refreshObject(String moid, boolean extended)
         throws CPVcSubsystemException, CPVcException {
      // Builds a folder reference and narrows the base result to CPFolder.
      return (CPFolder) super.refreshObject(
            MoType.FOLDER.getMoRef(moid), extended);
   }

   void addFolderToCache(String moid, String name, String parent) {
      CPFolder fCO = null;
      storeWriteLock.lock();
      try {
         // Creates or reuses the entry and sets only its name and parent. The parent is always
         // recorded as a folder type, and other attributes stay as they are until a refresh fills
         // them.
         fCO =  moidCache.get(moid);
         if (fCO == null) {
            // new
            fCO = new CPFolder(this, moid);
            moidCache.put(fCO.getMoid(), fCO);
         }
         fCO.core.setName(name);
         fCO.core.setParentAttr(new CachedObject.ParentAttr(parent, MoType.FOLDER.toString()));
      } finally {
         storeWriteLock.unlock();
      }
   }

   void removeFolderFromCache(String folderMoid) {
      storeWriteLock.lock();
      try {
         // Removing an absent moid does nothing.
         if (moidCache.containsKey(folderMoid)) {
            moidCache.remove(folderMoid);
         }
      } finally {
         storeWriteLock.unlock();
      }
   }
}
