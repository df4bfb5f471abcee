package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcObject extends VcBasicInfo {
    public String parentType;
    public String parentMoid;
    public String path;
}
