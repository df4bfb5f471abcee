/*
 * Expanded datacenter tree: one root VM folder plus full cluster views that nest hosts, pools,
 * datastores and networks.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcDatacenterView extends VcObjectView {
    public VcVmFolder vmFolder;
    public List<VcComputeResourceView> clusters;
}
