/*
 * Container for placement specs used by ResourcePrimingSpec: storage (an optional tiering
 * datastore plus clone datastores), compute (a resource pool and a CBRC flag) and per-NIC network
 * mapping.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class ResourceInfo {
   public static class StorageSpec {
      @VmodlOptional
      public String     tieringDatastoreMoId;
      public String[]   cloneDatastoreMoIds;
   }

   public static class ComputeSpec {
      public String     resourcePoolMoId;
      public boolean    enableCBRC;
   }

   public static class NetworkSpec {
      public String     nic;
      public String     networkMoId;
   }

}
