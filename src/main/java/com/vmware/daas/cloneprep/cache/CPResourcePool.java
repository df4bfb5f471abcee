/*
 * Caches a resource pool's owner, remembers its data center moid once found, and exports its core
 * properties as a VcComputeResource.
 */
package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.Externalizable;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;

/**
 * This class represents the resource pool in Cache.
 */
public class CPResourcePool extends CachedObject implements Externalizable<VcComputeResource> {

   public static class BasicProperties {
      private String owner;

      public void setOwner(String owner) {
         this.owner = owner;
      }
   };

   BasicProperties basic = new BasicProperties();

   private String dcMoid;

   CPResourcePool(ObjectStore store, String moid) {
      super(store, moid);
   }

   public String getOwner() {
      return basic.owner;
   }

   @Override
   public String getDataCenterMoid() {
      // A found moid is kept, so later calls skip the walk up the parent chain; a null result is
      // not kept and is looked up again on the next call.
      if (dcMoid != null) {
         return dcMoid;
      }
      dcMoid = super.getDataCenterMoid();
      return dcMoid;
   }

   @Override
   public VcComputeResource transform() {
      VcComputeResource ret = new VcComputeResource();
      Util.populateExternalCore(this, ret);
      return ret;
   }
}
