package com.vmware.daas.cloneprep.cache;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.daas.cloneprep.vcsubsystem.MoType;
import com.vmware.daas.cloneprep.vcsubsystem.VcVersion;
import com.vmware.vim25hic.MethodFault;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interfaces for generic cache functionality.
 */
public interface IVcCache {

   /**
    * Records the disabled methods of the managed object with the given type and moid. The
    * implementation rejects a null type or an empty moid and, unlike most calls here, does not
    * wait for cache initialization.
    */
   void updateDisabledMethodsInCache(MoType moType, String moid, String[] disabledMethods);

   /**
    * Sets the prime id on the cached VM with the given moid. An empty moid is rejected.
    */
   void updatePrimeIdInCache(String moid, String primeId) throws CPVcSubsystemException, CPVcException;

   /*
    * Get Cloneprep Host corresponding to given Host MOID
    */
   CPHost getHostByMoid(String hostMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains set of matching replica IDs for a given InternalTemplate uuid
    */
   Set<String> findMatchingReplicasForIT(String itUuid, String hostMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Given the InternalTemplate uuid, find out the internal vms that have been moved.
    * @param itUuid
    */
   Map<String, Map<String, Set<String>>> findAllMovedInternalVms(String itUuid) throws CPException;

   /*
    * Obtains Hosts associated with given Resource Pool object
    */
   List<CPHost> getAllHostsInResourcePool(String resourcePoolMoid) throws CPVcSubsystemException, CPVcException;
   /*
    * Obtains List of Hosts *not in MaintenanceMode* in the given Resource Pool
    */
   List<CPHost> getAllNonMaintenanceHostsInResourcePool(String resourcePoolMoid) throws CPVcSubsystemException, CPVcException;


   /*
    * Obtains Folder object with given moid
    */
   CPFolder getFolderByMoid(String moid) throws CPVcSubsystemException, CPVcException;
   /*
    * Get Folder for given name in the specified Resource Pool
    */
   CPFolder getFolderForRPByName(String resourcePoolMoid, String folderName) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains all folders whose name matches the given name
    */
   List<CPFolder> getAllFoldersByName(String name) throws CPVcSubsystemException, CPVcException;

   /*
    * Get the datastore object with given moid
    */
   CPDatastore getDatastoreByMoid(String datastoreMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtain the datastores(what it is visible) from given Datacenter
    */
   List<CPDatastore> getDatastoresByDatacenter(String datacenterMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtain the DvsPortGroups(what it is visible) from given Datacenter.
    */
   List<CPDvsPortGroup> getDvsPortGroupsByDatacenter(String datacenterMoid) throws CPVcSubsystemException, CPVcException;

   /**
    * A pool that is not yet cached is loaded from VC before it is returned.
    */
   CPResourcePool getResourcePoolByMoid(String moid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtain list of resourcePools(what it is visible) from given datacenter.
    */
   List<CPResourcePool> getResourcePoolsByDatacenter(String datacenterMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains the Datacenter with given MOID.
    */
   CPDatacenter getDatacenterByMoid(String datacenterMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Returns the VC version of currently connected VC instance
    */
   VcVersion getVcVersion();

   /*
    * Obtains VirtualMachine instance with given MOID
    */
   CPVirtualMachine getVirtualMachineByMoid(String vmMoid) throws CPVcSubsystemException, CPVcException;

   /**
    * Looks up a cached VM by its clone UUID. An empty UUID is rejected.
    */
   CPVirtualMachine getVirtualMachineByCloneUUID(String cloneId) throws CPVcSubsystemException, CPVcException;

   /**
    * Looks up a cached VM by its instance UUID. An empty UUID is rejected.
    */
   CPVirtualMachine getVirtualMachineByInstanceUUID(String instanceId) throws CPVcSubsystemException, CPVcException;

   /**
    * Overwrites the cached identity fields of a VM. The implementation requires all four strings
    * to be non-empty.
    */
   void updateVmUuidsAndNameInCache(String vmMoid, String instanceId, String cloneId, String name);

   /**
    * Replaces the cached network moids of a VM. The array must hold at least one entry.
    */
   void updateVmNetworksInCache(String vmMoid, String[] networks);

   /**
    * Changes the folder recorded for a cached VM.
    */
   void updateVmFolderInCache(String vmMoid,String folderPath);

   /**
    * Stores the debug state of a VM. An empty state is rejected, and the implementation does not
    * wait for cache initialization.
    */
   void updateVmDebugStateInCache(String vmMoid,String notes);

   /**
    * Records the root snapshot moid of a VM. Both moids must be non-empty.
    */
   void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid);

   /*
    * Obtains all hosts for a given cluster
    */
   List<CPHost> getAllHostsInCluster(CPComputeResource cluster) throws CPVcSubsystemException, CPVcException;

   /**
    * Returns every host held in the host store.
    */
   List<CPHost> getAllHosts() throws CPVcSubsystemException, CPVcException;

   /**
    * Returns the cached VMs whose folder is the given moid. An empty moid is rejected.
    */
   List<CPVirtualMachine> getAllVirtualMachinesByFolder(String folderMoid);

   /**
    * Returns null instead of throwing when the pool or its owning compute resource cannot be
    * found. The lookup error is logged.
    */
   CPComputeResource getClusterForResourcePool(String rpMoid);

   /**
    * Returns null instead of throwing when the host or its parent compute resource cannot be
    * found.
    */
   CPComputeResource getClusterForHost(String hostMoid);

   /*
    * Obtains DVS object with given MOID
    */
   CPDvs getDvsByMoid(String dvsMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains DataStoreCluster object with given MOID
    */
   CPDatastoreCluster getDatastoreClusterByMoid(String moid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains Network object with given MOID
    */
   CPNetwork getNetworkByMoid(String moid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains Opaque Network object with given MOID
    */
   CPOpaqueNetwork getOpaqueNetworkByMoid(String moid) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains Opaque Network object with given networkId number
    */
   CPOpaqueNetwork getOpaqueNetworkByNetworkId(String networkId) throws CPVcSubsystemException, CPVcException;

   /*
    * Obtains snapshot object with given MOID
    */
   CPSnapshot getSnapshotByMoid(String snapshotMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Returns the matching internal virtual machines for given OS, vm type and Host
    */
   List<CPVirtualMachine> getMatchingInternalVirtualMachines(String guestOsId, InternalVmType vmType, String hostMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Refresh the folder specified by the given moId.
    * This forces the folderCO to be updated only with the latest state from VC.
    */
   CPFolder refreshAndGetFolderByMoid(String folderMoid) throws CPVcSubsystemException, CPVcException;

   /*
    * Remove the folder, if it exists, from the Folder Cache.
    * NOTE: The purpose of this method is to help cleanup after a failed/deleted folder.
    */
   void removeFolderFromCache(String folderMoid);

   /**
    * Remove the vm from the vm Cache. This will invalidate the stored VM details.
    * @param vmMoid
    */
   void removeVMFromCache(String vmMoid);

   /**
    * Adds vms to the cache asynchronously.
    * @param vmMoid
    * @param hostMoid
    */
   boolean addVmsToCacheAsync(String vmMoid, String hostMoid);

   /**
    * This is blocking call to add vms to cache.
    * @param vmMoid
    * @return
    */
   CPVirtualMachine addVmsToCacheSync(String vmMoid);

   /**
    * Reserve a vm uuid for future use.
    * @param vmUuid
    * @return
    */
   boolean reserveVmUuid(String vmUuid);

   /**
    * un-reserve a vm uuid for future use.
    * @param vmUuid
    * @return
    */
   boolean unreserveVmUuid(String vmUuid);


   /**
    * Find internal Templates to be reused.
    * @param guestOSId
    * @return
    * @throws CPVcSubsystemException, CPVcException
    */
   List<String> findAllUnusedInternalTemplates(String guestOSId) throws CPVcSubsystemException, CPVcException;

   /**
    * Check if the given internal template is usable.
    */
   boolean isInternalTemplateUnused(String itMoid) throws CPVcSubsystemException, CPVcException;

   /**
    * check if the given replica vm is usable.
    * @param replicaMoid
    * @return
    * @throws CPVcSubsystemException, CPVcException
    */
   boolean isReplicaUnused(String replicaMoid) throws CPVcSubsystemException, CPVcException;

   /**
    * check if the given parent vm is usable.
    * @param hostMoid
    * @param parentMoid
    * @return
    * @throws CPVcSubsystemException, CPVcException
    */
   boolean isParentUnused(String hostMoid, String parentMoid) throws CPVcSubsystemException, CPVcException;

   /**
    * Updates the internal template uuid of the given replica vm.
    *
    * @param replicaMoid
    * @param itUuid
    * @throws CPVcSubsystemException, CPVcException
    */
   void updateItUuidForReplicaVm(String replicaMoid, String itUuid) throws CPVcSubsystemException, CPVcException;

   /*
    * Apis for Reserving and UnReserving Port on the cached network object.
    */
   boolean reservePortOnCache(CPNetwork network);
   /**
    * Releases a port taken with reservePortOnCache.
    */
   boolean unreservePortOnCache(CPNetwork network);

   /**
    * Find all unused Clone/Replica for the given hostMoid specified.
    *
    * @param hostMoid
    * @return
    * @throws CPVcSubsystemException, CPVcException
    */
   Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(String hostMoid) throws CPVcSubsystemException, CPVcException;

   Set<CPComputeResource> getAllClusterComputeResources();

   /**
    * Sets the cached uuid of a VM. Both arguments must be non-empty.
    */
   void updateVmUuidInCache(String vmMoid, String uuid);

   /**
    * The implementation passes the choice among these links, filter and hosts to CacheManager once
    * the cache is ready.
    */
   String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links, CPVirtualMachine hostedVm,
           InternalVmViewGenerator.LinkFilter linkFilter, Set<String> preferredHosts)
           throws CPException;

   InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> links,
           String preferredHostId, InternalVmViewGenerator.LinkFilter linkFilter, boolean useIncompatibleLink) throws CPException;

   /**
    * As with the other getBest calls, the implementation leaves the choice to CacheManager.
    */
   CPDatastore getBestDatastore(String[] datastorMoids);
   CPNetwork getBestNetwork(List<CPNetwork> networks);


   InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
                                                   List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> dsLinks,
                                                   CPVirtualMachine replicaVm,
                                                   InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd hostLink,
                                                   String hostId,
                                                   boolean isInLinkedClonePool);

   /**
    * Updates the cached maintenance and standby flags of a host.
    */
   void updateEnteringMaintenaceModeStatus(String hostMoid, boolean enteringMaintenance, boolean enteringStandby);

   /**
    * Only ManagedObjectNotFound faults have an effect. A missing VM or folder is dropped from the
    * cache, and a full cache refresh is requested for any reported object.
    */
   void handleMONF(MethodFault mf);
   /**
    * Find the parent vms for a host.
    * @param guestOSId
    * @param preferredHostId
    * @return
    * @throws CPVcSubsystemException, CPVcException
    */
   Set<String> findAllParentVmsForHost(String guestOSId, String preferredHostId) throws CPVcSubsystemException, CPVcException;

   /**
    * Books vGPU slots on a host when a VM powers on.
    */
   void commitVGpuSlotsForPowerOn(String vmMoid, String hostMoid, String gpuDeviceName, String gpuProfile, boolean isVmSupportingSharedGpu);

   /**
    * Releases the vGPU slots booked for a VM when it powers off.
    */
   void commitVGpuSlotsForPowerOff(String vmMoid, String hostMoid, String gpuDeviceName);
}
