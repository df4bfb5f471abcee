/*
 * Extends VcVm with cloneUuid, which is separate from the inherited cloneId field.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcVmInfo extends VcVm {
    public String cloneUuid;
}
