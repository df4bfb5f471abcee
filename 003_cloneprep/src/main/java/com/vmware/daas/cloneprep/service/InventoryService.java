package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlService;

@VmodlService(type = "INVENTORY")
@Deprecated
public interface InventoryService {
}
