/*
 * Cluster summary with its name and id-and-name references to its hosts and resource pools.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcComputeResource extends VcObject {
    public String clusterName;
    public List<VcBasicInfo> hosts;
    public List<VcBasicInfo> resourcePools;
}
