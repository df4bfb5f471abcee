/*
 * Resource pool record that references its owning cluster by id and name.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcResourcePool extends VcObject {
    public VcBasicInfo cluster;
}
