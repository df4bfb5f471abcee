/*
 * Inventory result that holds a list of VMs in vmList.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class VcVmList extends InventoryBase {
    public List<VcVm> vmList;
}
