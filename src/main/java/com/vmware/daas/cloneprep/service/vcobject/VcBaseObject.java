/*
 * Common fields of a vCenter inventory object: its moid and name, and its parent's type and moid.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcBaseObject extends InventoryBase {
    public String moid;
    public String name;
    public String parentType;
    public String parentMoid;
}
