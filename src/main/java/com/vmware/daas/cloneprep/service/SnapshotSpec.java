/*
 * Names one clone on a VC for a snapshot request, with an optional resource pool moid and an
 * activate flag that is false when unset because it is primitive.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class SnapshotSpec {
    public VcConfig.VcConnectionSpec vcSpec;
    public String                    cloneUuid;
    @VmodlOptional(reason="Not needed if throttling mechanism is not used")
    public String                    rpMoid;
    public boolean                   activate;
}
