package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.cache.CPComputeResource;
import com.vmware.daas.cloneprep.cache.CPDatastore;
import com.vmware.daas.cloneprep.cache.CPDatastoreCluster;
import com.vmware.daas.cloneprep.cache.CPDvs;
import com.vmware.daas.cloneprep.cache.CPFolder;
import com.vmware.daas.cloneprep.cache.CPHost;
import com.vmware.daas.cloneprep.cache.CPNetwork;
import com.vmware.daas.cloneprep.cache.CPResourcePool;
import com.vmware.daas.cloneprep.cache.CPVirtualMachine;
import com.vmware.daas.cloneprep.cache.CacheManager;
import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.common.CPVcException;
import com.vmware.daas.cloneprep.common.CPVcSubsystemException;
import com.vmware.daas.cloneprep.common.CPVcUnexpectedResultException;
import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.Util;
import com.vmware.daas.cloneprep.internalvm.InternalVmType;
import com.vmware.daas.cloneprep.internalvm.InternalVmViewGenerator;
import com.vmware.vdi.logger.Logger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;

public class VcSubsystem25 implements IVcSubsystem {

  private static final Logger log = Logger.getLogger(VcSubsystem25.class);
  private VimClientConfig vimConfig;

  private final CacheManager cm;

  @Override
  public void removeVMFromCache(String vmMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null during cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Removing cached data for " + vmMoid);
    }
    cm.removeVM(vmMoid);
  }

  @Override
  public void removeFolderFromCache(String folderMoid) {
    Assert.that(StringUtils.isNotEmpty(folderMoid),
        "Folder moid cannot be null");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Removing cached data for " + folderMoid);
    }
    cm.removeFolder(folderMoid);
  }

  @Override
  public void updateVmUuidsAndNameInCache(String vmMoid, String uuid,
      String name, String biosUuid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(uuid),
        "Vm uuid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(name),
        "Vm name cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(biosUuid),
        "Vm bios uuid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug(
          "Updating cached VM " + vmMoid +
              " with uuid = " + uuid +
              ", name = " + name +
              ", bios uuid = " + biosUuid);
    }
    cm.updateVmUuidsAndName(vmMoid, uuid, name, biosUuid);
  }

  @Override
  public void updateVmRootSnapshot(String vmMoid, String rootSnapshotMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(rootSnapshotMoid),
        "RootSnapshotMoid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM {} with root snapshot {}", vmMoid,
          rootSnapshotMoid);
    }
    cm.updateVmRootSnapshot(vmMoid, rootSnapshotMoid);
  }

  @Override
  public void updateVmNetworksInCache(String vmMoid, String[] networkMoids) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(networkMoids != null && networkMoids.length > 0,
        "networkMoids cannot be null or empty.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with networkMoids = " + Arrays
          .toString(networkMoids));
    }
    cm.updateVmNetworksInCache(vmMoid, networkMoids);
  }

  @Override
  public void updateVmUuidInCache(String vmMoid, String uuid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(uuid),
        "Vm uuid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with uuid = " + uuid);
    }
    cm.updateVmUuid(vmMoid, uuid);
  }

  @Override
  public void updatePrimeIdInCache(String vmMoid, String newValue)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Updating cached VM " + vmMoid + " with prime id = " + newValue);
    }
    cm.updatePrimeId(vmMoid, newValue);
  }

  @Override
  public void updateVmFolderInCache(String vmMoid, String folderMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null for cache update.");
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm folder moid cannot be null for cache update.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug(
          "Updating cached VM " + vmMoid + " with folder moid = " + folderMoid);
    }
    cm.updateVmFolder(vmMoid, folderMoid);
  }

  @Override
  public CPHost getHostByMoid(String hostMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(hostMoid),
        "Host moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting host object for " + hostMoid);
    }
    return cm.getHStore().getHost(hostMoid);
  }

  @Override
  public List<CPHost> getAllHostsInResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
    return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
  }

  @Override
  public List<CPHost> getAllHostsInCluster(CPComputeResource crCO)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    return cm.getHStore().getAllHostsByMoids(crCO.getHosts());
  }

  @Override
  public List<CPHost> getAllHosts()
      throws CPVcSubsystemException, CPVcException {
    ensureCacheInitialized();
    return cm.getHStore().getAllHosts();
  }

  @Override
  public List<CPHost> getAllNonMaintenanceHostsInResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    CPComputeResource crCO = getComputeResourceForResourcePool(rpMoid);
    return cm.getHStore().getAllNonMaintenanceHosts(crCO.getHosts());
  }

  private CPComputeResource getComputeResourceForResourcePool(String rpMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(rpMoid),
        "Resource pool moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting hosts for resource pool " + rpMoid);
    }

    CPResourcePool rpCO = cm.getRpStore().getResourcePool(rpMoid);
    if (rpCO == null) {
      throw new CPVcUnexpectedResultException(
          "Unknown resource pool " + rpMoid, vimConfig.getServiceUrl(),
          vimConfig.getUsername()
      );
    }

    CPComputeResource crCO =
        cm.getCRStore().getComputeResource(rpCO.getOwner());
    if (crCO == null) {
      throw new CPVcUnexpectedResultException(
          "Unknown compute resource " + rpCO.getOwner() + " for Resource pool "
              + rpMoid, vimConfig.getServiceUrl(), vimConfig.getUsername()
      );
    }
    return crCO;
  }

  @Override
  public CPComputeResource getClusterForResourcePool(String rpMoid) {
    Assert.that(StringUtils.isNotEmpty(rpMoid),
        "Resource pool moid cannot be null.");
    ensureCacheInitialized();
    CPResourcePool rpCO = null;
    try {
      rpCO = cm.getRpStore().getResourcePool(rpMoid);
    } catch (CPException e) {
      log.error("Unable to find resource pool with moid " + rpMoid, e);
    }
    if (rpCO == null) {
      return null;
    }

    try {
      return cm.getCRStore().getComputeResource(rpCO.getOwner());
    } catch (CPException e) {
      log.error("Unable to find compute resource with the moid " + rpCO
          .getOwner(), e);
      return null;
    }
  }

  @Override
  public CPComputeResource getClusterForHost(String hostMoid) {
    Assert.that(StringUtils.isNotEmpty(hostMoid),
        "Host moid cannot be null.");
    ensureCacheInitialized();
    CPHost hCO = null;
    try {
      hCO = cm.getHStore().getHost(hostMoid);
    } catch (CPException e) {
      log.error("Unable to find Host with the moid " + hostMoid, e);
    }
    if (hCO == null) {
      return null;
    }

    try {
      return cm.getCRStore().getComputeResource(hCO.getParent());
    } catch (CPException e) {
      log.error("Unable to find compute resource with the moid " + hCO
          .getParent(), e);
      return null;
    }
  }

  @Override
  public CPDatastore getDatastoreByMoid(String dsMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dsMoid),
        "Datastore moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting datastore object for " + dsMoid);
    }
    return cm.getDSStore().getDatastore(dsMoid);
  }

  @Override
  public CPDatastoreCluster getDatastoreClusterByMoid(String dsClusterMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dsClusterMoid),
        "Datastore cluster moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting datastore cluster object for " + dsClusterMoid);
    }
    return cm.getDSClusterStore().getDatastoreCluster(dsClusterMoid);
  }

  @Override
  public CPNetwork getNetworkByMoid(String networkMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(networkMoid),
        "Network moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting CPNetwork object for " + networkMoid);
    }

    CPNetwork network = null;
    if (VcUtil.isMoidDvsPortGroup(networkMoid)) {
      network = cm.getDvsPortGroupStore().getDvsPortGroup(networkMoid);
    } else if (VcUtil.isMoidOpaqueNetwork(networkMoid)) {
      network = cm.getOpaqueNetworkStore().getOpaqueNetwork(networkMoid);
    } else {
      log.warn("The network {} is neither a DistributedVirtualPortgroup nor an OpaqueNetwork. "
              + "Assume it's standard switch and instant clone has minimal support on it.",
          networkMoid);
    }

    return network;
  }

  @Override
  public CPDvs getDvsByMoid(String moid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(moid),
        "Dvs moid cannot be null.");
    ensureCacheInitialized();
    if (log.isDebugEnabled()) {
      log.debug("Getting Dvs object for " + moid);
    }
    return cm.getDvsStore().getDvs(moid);
  }

  @Override
  public boolean reserveVmUuid(String cloneUuid) {
    ensureCacheInitialized();
    return cm.getVmStore().reserveVmUuid(cloneUuid);
  }

  @Override
  public boolean unreserveVmUuid(String cloneUuid) {
    ensureCacheInitialized();
    return cm.getVmStore().unreserveVmUuid(cloneUuid);
  }

  @Override
  public boolean addVmsToCacheAsync(String vmMoid, String cloneUuid) {
    ensureCacheInitialized();
    return cm.addVmsToCacheAsync(vmMoid, cloneUuid);
  }

  @Override
  public CPVirtualMachine addVmsToCacheSync(String vmMoid) {
    Assert.that(StringUtils.isNotEmpty(vmMoid),
        "Vm moid cannot be null during cache refresh.");
    ensureCacheInitialized();
    return cm.addVmsToCacheSync(vmMoid);
  }

  @Override
  public InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink getBestLink(
      List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      String cloneName, InternalVmViewGenerator.LinkFilter filter,
      boolean isLinkedClone)
      throws CPException {
    ensureCacheInitialized();
    return cm.getBestLink(fullLinks, cloneName, filter, isLinkedClone);
  }

  @Override
  public InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd getBestDSLinkForReplicaTiering(
      List<InternalVmViewGenerator.ExistingInternalVmView.DatastoreLinkEnd> cloneDses,
      CPVirtualMachine replicaVm,
      InternalVmViewGenerator.ExistingInternalVmView.HostLinkEnd selectedHostLink,
      String cloneName, boolean isLC) {

    ensureCacheInitialized();
    return cm.getBestDSLinkForReplicaTiering(cloneDses, replicaVm,
        selectedHostLink, cloneName, isLC);

  }

  @Override
  public CPNetwork getBestNetwork(List<CPNetwork> networkList) {
    ensureCacheInitialized();
    return cm.getBestNework(networkList);
  }

  @Override
  public CPDatastore getBestDatastore(String[] datastoreMoids) {
    ensureCacheInitialized();
    return cm.getBestDatastore(datastoreMoids);
  }

  @Override
  public String getBestGPUHostForPowerOn(List<InternalVmViewGenerator.ExistingInternalVmView.InternalVmLink> fullLinks,
      CPVirtualMachine vm, InternalVmViewGenerator.LinkFilter filter,
      Set<String> triedHosts)
      throws CPException {
    ensureCacheInitialized();
    return cm.getBestGPUHostForPowerOn(fullLinks, vm, filter, triedHosts);
  }

  @Override
  public boolean reservePortOnCache(CPNetwork network) {
    ensureCacheInitialized();
    return cm.reservePort(network);
  }

  @Override
  public boolean unreservePortOnCache(CPNetwork network) {
    ensureCacheInitialized();
    return cm.unreservePort(network);
  }

  @Override
  public Map<CPVirtualMachine, Set<CPVirtualMachine>> findAllUnusedInternalVms(
      String clientUuid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> rFolders, pFolders, itFolders;
    rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
    pFolders = cm.getFStore().getAllFoldersByName(Util.getParentVmFolderName());
    itFolders = cm.getFStore()
        .getAllFoldersByName(Util.getInternalTemplateFolderName());
    if (rFolders == null) {
      return null;
    }
    Set<String> rFolderMoids = new HashSet<>();
    Set<String> pFolderMoids = new HashSet<>();
    Set<String> itFolderMoids = new HashSet<>();
    for (CPFolder rFolder : rFolders) {
      rFolderMoids.add(rFolder.getMoid());
    }
    if (pFolders != null) {
      for (CPFolder pFolder : pFolders) {
        pFolderMoids.add(pFolder.getMoid());
      }
    }
    if (itFolders != null) {
      for (CPFolder itFolder : itFolders) {
        itFolderMoids.add(itFolder.getMoid());
      }
    }

    return cm.getVmStore()
        .findAllUnusedInternalVms(clientUuid, rFolderMoids, pFolderMoids,
            itFolderMoids);
  }

  private void populateDestFoldersForInternalVms(String dcMoid,
      Map<String, Map<InternalVmType, String>> dcFolderMap) throws CPException {
    if (!dcFolderMap.containsKey(dcMoid)) {
      Map<InternalVmType, String> internalFolderMap = getInternalFolderMoids(
          dcMoid);
      dcFolderMap.put(dcMoid, internalFolderMap);
    }
  }

  private Map<InternalVmType, String> getInternalFolderMoids(String dcMoid)
      throws CPVcSubsystemException,
      CPVcException {
    Assert.that(StringUtils.isNotEmpty(dcMoid),
        "Data center moid cannot be null.");
    ensureCacheInitialized();
    return cm.getFStore().getInternalFolderMoids(dcMoid);
  }

  private String getDestFolderForInternalVm(CPVirtualMachine vm,
      Map<InternalVmType, String> internalFolderMap)
      throws CPException {
    String folderMoid = null;
    if (vm.isInternalTemplateVm()) {
      folderMoid = internalFolderMap.get(InternalVmType.INTERNAL_TEMPLATE);
    } else if (vm.isReplicaVm()) {
      folderMoid = internalFolderMap.get(InternalVmType.REPLICA);
    } else {
      folderMoid = internalFolderMap.get(InternalVmType.PARENT);
    }
    return folderMoid;
  }

  /**
   * Collects this client's internal VMs that are not in their expected
   * folder, grouped by resource pool and then by destination folder.
   */
  @Override
  public Map<String, Map<String, Set<String>>> findAllMovedInternalVms(
      String clonePrepUuid)
      throws CPException {
    ensureCacheInitialized();
    Set<CPVirtualMachine> vms =
        cm.getVmStore().getAllVirtualMachines();
    Map<String, Map<String, Set<String>>> rpFolderVmsMap = new HashMap<>();
    Map<String, Map<InternalVmType, String>> dcFolderMap = new HashMap<>();
    String destFolderMoid;

    for (CPVirtualMachine vm : vms) {
      if (!clonePrepUuid.equals(vm.getClientUuid()) || (!vm.isParentVm() &&
          !vm.isReplicaVm() && !vm.isInternalTemplateVm())) {
        continue;
      }
      String dcMoid = vm.getDataCenterMoid();

      populateDestFoldersForInternalVms(dcMoid, dcFolderMap);
      destFolderMoid = getDestFolderForInternalVm(vm, dcFolderMap.get(dcMoid));
      if (destFolderMoid == null) {
        if (log.isDebugEnabled()) {
          log.debug("Cannot find folder: " + Util
              .getResyncVmFolderName() + ". Try to move internal vm: " + vm
              .getMoid() + " later");
        }
        continue;
      }

      Map<String, Set<String>> folderVmsMap = null;
      if (!destFolderMoid.equals(vm.getParent())) {
        String rpMoid = vm.getResourcePool();

        if (!rpFolderVmsMap.containsKey(rpMoid)) {
          folderVmsMap = rpFolderVmsMap.put(rpMoid, new HashMap<>());
        }

        folderVmsMap = rpFolderVmsMap.get(rpMoid);

        if (!folderVmsMap.containsKey(destFolderMoid)) {
          folderVmsMap.put(destFolderMoid, new HashSet<>());
        }

        folderVmsMap.get(destFolderMoid).add(vm.getMoid());
      }
    }

    return rpFolderVmsMap;
  }


  @Override
  public List<String> findAllUnusedInternalTemplates(String clientUuid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> rFolders, itFolders;
    rFolders = cm.getFStore().getAllFoldersByName(Util.getReplicaVmFolderName());
    itFolders = cm.getFStore()
        .getAllFoldersByName(Util.getInternalTemplateFolderName());
    if (itFolders == null) {
      return null;
    }
    Set<String> rFolderMoids = new HashSet<>();
    Set<String> itFolderMoids = new HashSet<>();
    if(rFolders != null){
      for (CPFolder rFolder : rFolders) {
        rFolderMoids.add(rFolder.getMoid());
      }
    }

    for (CPFolder itFolder : itFolders) {
      itFolderMoids.add(itFolder.getMoid());
    }

    return cm.getVmStore()
        .findAllUnusedInternalTemplates(clientUuid, rFolderMoids, itFolderMoids);
  }

  @Override
  public Set<String> findAllParentVmsForHost(String clientUuid, String hostMoid)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> pFolders = cm.getFStore()
        .getAllFoldersByName(Util.getParentVmFolderName());
    Set<String> pFolderMoids = new HashSet<>();
    if (pFolders != null) {
      for (CPFolder pFolder : pFolders) {
        pFolderMoids.add(pFolder.getMoid());
      }
    }
    return cm.getVmStore()
        .findAllParentVmsForHost(clientUuid, hostMoid, pFolderMoids);
  }

  @Override
  public Set<String> findAllParentVmsForHosts(String clientUuid,
      Set<String> hostMoids)
      throws CPVcSubsystemException,
      CPVcException {
    ensureCacheInitialized();
    List<CPFolder> pFolders = cm.getFStore()
        .getAllFoldersByName(Util.getParentVmFolderName());
    Set<String> pFolderMoids = new HashSet<>();
    if (pFolders != null) {
      for (CPFolder pFolder : pFolders) {
        pFolderMoids.add(pFolder.getMoid());
      }
    }
    return cm.getVmStore()
        .findAllParentVmsForHosts(clientUuid, hostMoids, pFolderMoids);
  }


}
