/*
 * Health record holding a three-valued status and a free-text description. VcHealth and the
 * directory AdHealth both extend it.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class SystemHealth extends InventoryBase {
    public enum HealthStatus {
        HEALTHY,
        UNHEALTHY,
        UNKNOWN;
    }

    public HealthStatus status;
    public String healthDescription;
}
