/*
 * Keeps one cache object per VC subsystem in a static map and creates it on the first getCache
 * request. Each cache remembers its subsystem. Lookups are described by a VcCacheLookupSpec that
 * carries a managed object type and string filters.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.vdi.logger.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per VC subsystem cache of vCenter metadata, looked up through a
 * {@link VcCacheLookupSpec}.
 *
 */
public class VcCache {

   public static final String PROP_PARENT_FOLDER = "parent.folder.name";

   public static final String PROP_NAME = "name";

   public static final String NAME_PREFIX = "name-prefix";

   public static final String XCONFIG_CLONEPREP_UUID = "cloneprep.uuid";

   public static final String MOID = "id";

   private static final Logger logger = Logger.getLogger(VcCache.class);

   /**
    * Keyed by the subsystem object itself, so its equals and hashCode decide which callers share a
    * cache.
    */
   private static final Map<IVcSubsystem, VcCache> vcCacheMap =
           new ConcurrentHashMap<IVcSubsystem, VcCache>();

   protected IVcSubsystem vc;

   /**
    * A mutable holder: the caller sets the public type and filter fields before passing the spec
    * to lookupCache.
    */
   public static final class VcCacheLookupSpec<T> {
      public MoType moType;
      public Map<String, String> filters;

      public VcCacheLookupSpec() {
         filters = new HashMap<String, String>();
      }

      public void addFilter(final String k, final String v) {
         // Adding a key again replaces its earlier value, so each filter key holds one value.
         filters.put(k,v);
      }
   }

   protected void setVcSubsystem(final IVcSubsystem vc) {
      this.vc = vc;
   }

   /**
    * Get the VcCache of the given VcSubsystem, creating it
    * on first use
    * @param vc the vc subsystem whose cache is required
    * @return the vc cache
    */
   public static VcCache getCache(final IVcSubsystem vc) {
      Assert.notNull(vc, "VC subsystem is null");

      // The lock makes the lookup and the insert one step, so two threads asking for the same
      // subsystem cannot each create a cache.
      synchronized(vcCacheMap) {
         final VcCache cache = vcCacheMap.get(vc);
         if (cache != null) {
            return cache;
         }

         VcCache newCache = null;
         try {
            // The instance comes from ClassLoadingUtil rather than new, and the cast requires it
            // to be a VcCache.
            newCache = (VcCache) ClassLoadingUtil.createInstance(VcCache.class);
            newCache.setVcSubsystem(vc);
            vcCacheMap.put(vc, newCache);

         } catch (Exception e) {
            logger.fatal("Failed to load vcCache from classloader", e);
            // A creation failure is logged as fatal and then reported through Assert.fail.
            Assert.fail("Failed to load vcCache", e);
         }
         return newCache;
      }
   }

   public <T> List<T> lookupCache(final VcCacheLookupSpec<T> lookupSpec)
           throws CPVcSubsystemException, CPVcException {
      throw new UnsupportedOperationException();
   }

}
