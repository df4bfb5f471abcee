/*
 * One IP address of a NIC, with the origin string reported for it.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcVmIpAddressInfo extends InventoryBase {
    public String ipAddress;
    public String origin;
}
