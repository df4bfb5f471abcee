/*
 * One NIC of a VM: its network as a string and all addresses listed for it.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcVmNicInfo extends InventoryBase {
    public String network;
    public List<VcVmIpAddressInfo> ipAddressInfo;
}
