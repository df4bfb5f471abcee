package com.vmware.daas.cloneprep.service;

/**
 * Utility class with static methods required for input validation in Inventory
 * VMODL APIs.
 */
public class InventoryInputValidator extends ClonePrepInputValidator {

   /**
    * Validate inputs to fetch root's children inventory items API for vcsubsystem
    * @param rootSpec InventoryRootSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryRootSpec rootSpec)
         throws ClonePrepInvalidParamFault {

      // The null check must come first, because the next line reads a field of rootSpec.
      validateNotNull(rootSpec, "InventoryRootSpec");
      validate(rootSpec.vcConnSpec);
   }

   /**
    * Validate inputs to fetch datacenter's children inventory items API for vcsubsystem
    * @param datacenterSpec InventoryDatacenterSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryDatacenterSpec datacenterSpec)
         throws ClonePrepInvalidParamFault {

      // Each spec is checked in this order: the spec itself, then its connection spec, then its
      // own fields, so a null spec fails before any field is read.
      validateNotNull(datacenterSpec, "InventoryDatacenterSpec");
      validate(datacenterSpec.vcConnSpec);
      // The second argument is the name given for the field and need not match the field name.
      validateListNotEmpty(datacenterSpec.vcDatacenterMoids, "vcDcMoids");
   }

   /**
    * Validate inputs to fetch VM folder's children inventory items API for vcsubsystem
    * @param vmFolderSpec InventoryVmFolderSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderSpec vmFolderSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(vmFolderSpec, "InventoryVmFolderSpec");
      validate(vmFolderSpec.vcConnSpec);
      validateListNotEmpty(vmFolderSpec.vcFolderMoids, "vcFolderMoids");
   }

   /**
    * Validate inputs to fetch VM property specs API for vcsubsystem
    * @param vmSpec InventoryVmSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmSpec vmSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(vmSpec, "InventoryVmSpec");
      validate(vmSpec.vcConnSpec);
      validateListNotEmpty(vmSpec.vcVmMoids, "vcVmMoids");
   }

   /**
    * Validate inputs to fetch datastore property specs API for vcsubsystem
    * @param dsSpec InventoryDatastoreSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryDatastoreSpec dsSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(dsSpec, "InventoryDatastoreSpec");
      validate(dsSpec.vcConnSpec);
      validateListNotEmpty(dsSpec.vcDatastoreMoids, "vcDsMoids");
   }

   /**
    * Validate inputs to fetch network property specs API for vcsubsystem
    * @param nwSpec InventoryNetworkSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryNetworkSpec nwSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(nwSpec, "InventoryNetworkSpec");
      validate(nwSpec.vcConnSpec);
      validateListNotEmpty(nwSpec.vcNetworkMoids, "vcNetworkMoids");
   }

   /**
    * Validate inputs to fetch compute resource property specs API for vcsubsystem
    * @param crSpec InventoryComputeResourceSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryComputeResourceSpec crSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(crSpec, "InventoryComputeResourceSpec");
      validate(crSpec.vcConnSpec);
      validateListNotEmpty(crSpec.vcComputeResourceMoids, "vcComputeResourceMoids");
   }

   /**
    * Validate inputs to create VM folder API for vcsubsystem
    * @param fCreateSpec InventoryVmFolderCreateSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderCreateSpec fCreateSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(fCreateSpec, "InventoryVmFolderCreateSpec");
      validate(fCreateSpec.vcConnSpec);
      // The parent folder and the name are single values, so they get a not-null check rather than
      // the non-empty list check used by the lookup specs.
      validateNotNull(fCreateSpec.parentFolderMoid, "parentFolderMoid");
      validateNotNull(fCreateSpec.folderName, "folderName");
   }

   /**
    * Validate inputs to delete VM folder API for vcsubsystem
    * @param fDeleteSpec InventoryVmFolderDeleteSpec instance.
    * @throws ClonePrepInvalidParamFault
    */
   public static void validate(InventoryVmFolderDeleteSpec fDeleteSpec)
         throws ClonePrepInvalidParamFault {

      validateNotNull(fDeleteSpec, "InventoryVmFolderDeleteSpec");
      validate(fDeleteSpec.vcConnSpec);
      // Only the folder MOID is checked beyond the connection spec; it is a single value, not a
      // list.
      validateNotNull(fDeleteSpec.folderMoid, "folderMoid");
   }
}
