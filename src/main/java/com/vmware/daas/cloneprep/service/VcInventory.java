/*
 * Declares the inventory queries the service exposes. Each query is scoped by an
 * InventoryRootSpec, and the narrowed variants also take a managed-object id string. Results come
 * back as the vcobject data classes. Most lookups return lists, VM folders come back as one folder
 * tree, and health and certificate checks return single records. Every query except the
 * certificate check declares the checked InventoryServiceFault, so callers must handle it on each
 * of those calls.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.vmware.daas.cloneprep.service.vcobject.VcCertificate;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResource;
import com.vmware.daas.cloneprep.service.vcobject.VcCustomizationSpec;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenter;
import com.vmware.daas.cloneprep.service.vcobject.VcDatacenterView;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastore;
import com.vmware.daas.cloneprep.service.vcobject.VcDesktop;
import com.vmware.daas.cloneprep.service.vcobject.VcGoldenImage;
import com.vmware.daas.cloneprep.service.vcobject.VcHealth;
import com.vmware.daas.cloneprep.service.vcobject.VcNetwork;
import com.vmware.daas.cloneprep.service.vcobject.VcResourcePool;
import com.vmware.daas.cloneprep.service.vcobject.VcSnapshot;
import com.vmware.daas.cloneprep.service.vcobject.VcVm;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmInfoEx;

import java.util.List;
import java.util.Set;

@VmodlService(type = "VCINVENTORY")
public interface VcInventory {
    List<VcComputeResource> getAllClusters(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    /**
     * The moid names the cluster whose resource pools are wanted. The same moid-narrowed pattern
     * repeats below for datastores, networks and clusters in a cluster or datacenter.
     */
    List<VcResourcePool> getResourcePoolsInCluster(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    List<VcDatastore> getAllDatastores(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcDatastore> getDatastoresInCluster(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    List<VcDatastore> getDatastoresInDatacenter(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    List<VcSnapshot> getSnapshotsForVM(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    /**
     * Narrows by both a moid and a set of VM names. Because the names arrive as a Set, duplicates
     * collapse before the call.
     */
    List<VcVmInfoEx> getInfraVms(InventoryRootSpec rootSpec, String moid, Set<String> infraVmNames) throws InventoryServiceFault;

    List<VcNetwork> getAllNetworks(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcNetwork> getNetworksInCluster(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    List<VcNetwork> getNetworksInDatacenter(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    /**
     * Returns one VcVmFolder rather than a list. Nested folders and VMs are reached through its
     * subFolders and vms lists.
     */
    VcVmFolder getVmFoldersInDatacenter(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    List<VcCustomizationSpec> getCustomizationSpec(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcDataCenter> getAllDatacenters(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    /**
     * This overload carries paging tokens as a set; the single-argument form below takes none.
     */
    List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec rootSpec, Set<String> pagingTokens) throws InventoryServiceFault;

    List<VcVm> getAllMasterVirtualMachines(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcDatacenterView> getDatacentersView(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcComputeResource> getClustersInDatacenter(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    /**
     * Returns a single health record: a status, a description and a version string.
     */
    VcHealth getVcHealth(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    /**
     * Golden images follow the same paging pattern as master VMs, with a token-set overload and a
     * plain one.
     */
    List<VcGoldenImage> getGoldenImages(InventoryRootSpec rootSpec, Set<String> pageTokens) throws InventoryServiceFault;

    List<VcGoldenImage> getGoldenImages(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    List<VcDesktop> getAllDesktopsForTemplate(InventoryRootSpec rootSpec, String moid) throws InventoryServiceFault;

    /**
     * Unlike every other method here, this declares no InventoryServiceFault. VcCertificate has
     * connectionSuccessful and reason fields that can hold the outcome of the check.
     */
    VcCertificate validateVcCertificate(InventoryRootSpec rootSpec);
}
