/*
 * Virtual machine record with identity, guest OS type, path, clone id, host name and its
 * snapshots.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcVm extends VcObject {
    public String instanceUuid;
    public String osType;
    public String vmPath;
    public String cloneId;
    public String computerHostName;
    /**
     * Each snapshot here is a full VcSnapshot, not an id-and-name reference.
     */
    public List<VcSnapshot> snapshots;
}
