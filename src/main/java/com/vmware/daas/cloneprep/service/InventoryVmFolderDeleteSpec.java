/*
 * Request for InventoryService.deleteVmFolder: the VC connection and the moid of the folder to
 * remove.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class InventoryVmFolderDeleteSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;
    public String                    folderMoid;
}
