/*
 * Declares the inventory operations: an initialize call, seven lookups that each take a spec and
 * return a typed VC object or list, and a create and delete pair for VM folders. Every spec
 * argument carries its own VcConnectionSpec, so each call names the VC it targets. Six lookups
 * select objects through a list of moids, and getRootFolder needs only the connection. Folder
 * creation takes a parent moid and a name, and deletion takes a folder moid. Failures are split:
 * initialize raises InitializationFault, and every other method raises InventoryServiceFault.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;
import com.vmware.daas.cloneprep.service.vcobject.VcComputeResourceList;
import com.vmware.daas.cloneprep.service.vcobject.VcDataCenterList;
import com.vmware.daas.cloneprep.service.vcobject.VcDatastoreList;
import com.vmware.daas.cloneprep.service.vcobject.VcInventoryRoot;
import com.vmware.daas.cloneprep.service.vcobject.VcNetworkList;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolder;
import com.vmware.daas.cloneprep.service.vcobject.VcVmFolderList;
import com.vmware.daas.cloneprep.service.vcobject.VcVmList;

@VmodlService(type = "INVENTORY")
@Deprecated
public interface InventoryService {
    void initialize() throws InitializationFault;

    VcInventoryRoot getRootFolder(InventoryRootSpec rootSpec) throws InventoryServiceFault;

    VcDataCenterList getDataCenters(InventoryDatacenterSpec datacenterSpec) throws InventoryServiceFault;

    VcVmFolderList getVmFolders(InventoryVmFolderSpec vmFolderSpec) throws InventoryServiceFault;

    VcVmList getVms(InventoryVmSpec vmSpec) throws InventoryServiceFault;

    VcDatastoreList getDatastores(InventoryDatastoreSpec dsSpec) throws InventoryServiceFault;

    VcNetworkList getNetworks(InventoryNetworkSpec nwSpec) throws InventoryServiceFault;

    VcComputeResourceList getComputeResources(InventoryComputeResourceSpec crSpec) throws InventoryServiceFault;

    VcVmFolder createVmFolder(InventoryVmFolderCreateSpec vmFolderCreateSpec) throws InventoryServiceFault;

    void deleteVmFolder(InventoryVmFolderDeleteSpec vmFolderDeleteSpec) throws InventoryServiceFault;
}
