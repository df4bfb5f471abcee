/*
 * Datacenter summary that lists its clusters, datastores, networks, resource pools and VM folders
 * only as id-and-name references from VcBasicInfo.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcDataCenter extends VcObject {
    public List<VcBasicInfo> clusters;
    public List<VcBasicInfo> datastores;
    public List<VcBasicInfo> networks;
    public List<VcBasicInfo> resourcePools;
    public List<VcBasicInfo> vmFolders;
}
