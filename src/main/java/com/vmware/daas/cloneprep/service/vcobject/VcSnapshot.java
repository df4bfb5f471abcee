/*
 * Snapshot record. createTime is a primitive long, so it reads zero when unset.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcSnapshot extends VcObject {
    public String id;
    public String description;
    public long createTime;
}
