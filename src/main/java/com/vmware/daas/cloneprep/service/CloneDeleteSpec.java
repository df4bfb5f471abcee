/*
 * Names the vCenter connection and the clones to delete. The AD connection may be left out, and
 * the primitive preserveAdAccount is false when not set.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class CloneDeleteSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;
    @VmodlOptional(reason = "Optional if AD operations are done outside of NGVC.")
    public AdConfig.AdConnectionSpec adConnSpec;
    public String[]                  cloneUUIDs;
    @VmodlOptional
    public boolean                   preserveAdAccount;
}
