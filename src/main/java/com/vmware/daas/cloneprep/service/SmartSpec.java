/*
 * Pool settings for smart provisioning: an optional scheme, the number of machines the pool holds,
 * and an RDSH flag.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class SmartSpec {
    @VmodlOptional(reason = "If not provided, default ProvisioningScheme will be DYNAMIC.")
    public ProvisioningScheme provisioningScheme;
    /**
     * Denotes how many machines the pool should contain.
     */
    public int poolSize;

    /**
     * Primitive boolean, so it reads false when unset.
     */
    public boolean isRDSH;
}
