/*
 * Base fields shared by the per-clone creation, finalize and resync specs: the clone UUID and
 * name, the guest computer name, and an optional machine password and advanced configuration.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class SingleCloneSpec {
    public String                       cloneUUID;
    public String                       cloneName;
    public String                       guestComputerName;
    @VmodlOptional(reason = "Required if AD operations are done out of band.")
    public String                       machinePassword;
    @VmodlOptional
    public AdvancedConfigurationSpec    advConfig;
}
