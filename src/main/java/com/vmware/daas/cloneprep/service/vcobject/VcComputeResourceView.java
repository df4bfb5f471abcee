/*
 * Expanded cluster view holding full host, resource pool, datastore and network objects instead of
 * the VcBasicInfo references used by VcComputeResource.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcComputeResourceView extends VcObjectView {
    public List<VcHost> hosts;
    public List<VcResourcePool> resourcePools;
    public List<VcDatastore> datastores;
    public List<VcNetwork> networks;
}
