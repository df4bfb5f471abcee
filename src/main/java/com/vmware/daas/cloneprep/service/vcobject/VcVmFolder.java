/*
 * VM folder that lists its child folders and VMs as id-and-name references, not nested folder
 * objects.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcVmFolder extends VcFolder {
    public List<VcBasicInfo> subFolders;
    public List<VcBasicInfo> vms;
}
