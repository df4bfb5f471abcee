package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.ad.AdServiceImpl;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlServiceFactory;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.invsrv.InventoryServiceImpl;

/**
 * Only the getters annotated with VmodlService carry a service type; the other members are marked
 * VmodlOmit.
 */
@VmodlServiceFactory
public class ServiceFactory {
   /**
    * Service instance to manage the VM cloning service.
    */
   @VmodlOmit
   private final ClonePrepService cloneService =
         (ClonePrepService) ClassLoadingUtil.createInstance(ClonePrepServiceImpl.class);

   /**
    * Service instance to manage the AD service.
    */
   @VmodlOmit
   private final AdService adService =
         (AdService) ClassLoadingUtil.createInstance(AdServiceImpl.class);

   /**
    * Service instance to manage the Inventory service.
    */
   @VmodlOmit
   private final InventoryService inventoryService =
         (InventoryService) ClassLoadingUtil.createInstance(InventoryServiceImpl.class);

   /**
    * VMODL service factory instance.
    */
   @VmodlOmit
   protected static ServiceFactory factoryInstance = new ServiceFactory();

   /**
    * ServiceFactory constructor.
    */
   @VmodlOmit
   protected ServiceFactory() {
   }

   /**
    * Get Singleton instance.
    *
    * @return ServiceFactory instance
    */
   @VmodlOmit
   public static ServiceFactory getInstance() {
      // Returns whatever factoryInstance holds now. It is protected and not final, so subclasses
      // or classes in this package can replace it.
      return factoryInstance;
   }

   /**
    * Returns an instance ClonePrepService which contains cloneprep operations.
    *
    * @return Returns an instance ClonePrepService
    */
   @VmodlService(type = "CLONE")
   public ClonePrepService getCloneService() {
      // Each factory builds its three services once, in its instance field initializers, so
      // repeated calls return the same object.
      return cloneService;
   }

   /**
    * Returns the singleton instance of AdService which does operations related with
    * active directory (e.g machine account).
    *
    * @return Returns an instance of AdService.
    */
   @VmodlService(type = "AD")
   public AdService getAdService() {
      return adService;
   }

   /**
    * Returns the singleton instance of InventoryService which does operations related with
    * vc inventory items (e.g. datacenter, vm, folder, compute resource, network etc..).
    *
    * @return Returns an instance of InventoryService.
    */
   @VmodlService(type = "INVENTORY")
   public InventoryService getInventoryService() {
      return inventoryService;
   }

}
