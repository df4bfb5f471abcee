/*
 * Customization spec summary. Its lastUpdateTime is kept as a plain string rather than a date
 * type.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcCustomizationSpec extends InventoryBase {
    public String name;
    public String description;
    public String lastUpdateTime;
    public String guestOSType;
}
