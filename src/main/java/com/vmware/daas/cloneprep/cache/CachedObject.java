/*
 * Base for every cached managed object: it holds the moid, name and parent reference in
 * CoreProperties, plus the owning ObjectStore. It resolves parents through that store. getPath and
 * getDataCenterMoid both climb the parent chain one store lookup at a time, so each parent must be
 * loadable by its type and moid.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.vdi.logger.Logger;

public abstract class CachedObject {
   private static final Logger logger = Logger.getLogger(CachedObject.class);

   public static class CoreProperties {
      private String name;
      private String moid;
      private ParentAttr parentAttr;

      public CoreProperties(String moid) {
         this.moid = moid;
      }

      public void setName(String name) {
         this.name = name;
      }

      public void setParentAttr(ParentAttr parentAttr) {
         this.parentAttr = parentAttr;
      }
   }

   public static class ParentAttr {
      private String parent;
      private String parentType;

      public ParentAttr(String parent, String parentType) {
         this.parent = parent;
         this.parentType = parentType;
      }
   }

   protected ObjectStore store;
   CoreProperties core;

   CachedObject(ObjectStore store, String moid) {
      this.store = store;
      this.core = new CoreProperties(moid);
   }

   private static String SEP = "/";

   public String getName() {
      return this.core.name;
   }

   public String getMoid() {
      return this.core.moid;
   }

   public String getParent() {
      // An object with no parent attribute reports null for both parent and parent type; this is
      // what ends the walks in getPath and getDataCenterMoid.
      if (this.core.parentAttr != null) {
         return this.core.parentAttr.parent;
      }
      return null;
   }

   public String getParentType() {
      if (this.core.parentAttr != null) {
         return this.core.parentAttr.parentType;
      }
      return null;
   }

   public String getPath() throws CPVcSubsystemException, CPVcException {
      // The top object contributes an empty string rather than its own name. So dc1 under it gets
      // "/dc1", and vm1 under dc1 gets "/dc1/vm1".
      if (this.getParent() == null) {
         return "";
      }
      /* Build path based on parentType & parentMoid. */
      CachedObject parent = this.store.getObject(getParentType(), getParent());
      return parent.getPath() + SEP + this.core.name;
   }

   /**
    * Returns the moid of the first ancestor whose parent type is DataCenter.
    * For Datacenter type, returns its own moid.
    * @return The data center moid
    */
   public String getDataCenterMoid() {
      if( this instanceof CPDatacenter) {
         return getMoid();
      }
      CachedObject currentObj = this;
      // The match is on the parent type, so the answer is the parent's moid, and the data center
      // itself is never loaded. The method returns null if the top is reached or a lookup throws.
      while (currentObj.getParent() != null) {
         if (MoType.DATACENTER.toString().equals(currentObj.getParentType())) {
            return currentObj.getParent();
         }
         try {
            currentObj = this.store.getObject(currentObj.getParentType(), currentObj.getParent());
         } catch(CPVcSubsystemException | CPVcException e) {
            logger.warn("Could not find datacenter for " + getMoid() + ". Error getting the object "
                  + currentObj.getParent() + " from the cache.");
            return null;
         }
      }
      return null;
   }

   public CachedObject getObject(String type, String moid) throws CPVcSubsystemException, CPVcException {
      return this.store.getObject(type, moid);
   }
}
