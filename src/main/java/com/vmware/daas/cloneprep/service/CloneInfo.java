/*
 * Describes one clone: its name, moid, instance and clone UUIDs and customization state, with
 * powerState that may stay null.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class CloneInfo {
    public String name;
    public String moid;
    public String instanceUUID;
    public String cloneUUID;
    public String customizationState;
    @VmodlOptional(reason = "Set only if extended info is requested.")
    public String powerState;
}
