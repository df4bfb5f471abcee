/*
 * Datastore record. Capacity and free space are doubles in gigabytes, and localHost references one
 * host by id and name.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcDatastore extends VcObject {
    public String type;
    public double capacityInGB;
    public double freeSpaceInGB;
    public boolean isShared;
    public VcBasicInfo localHost;
}
