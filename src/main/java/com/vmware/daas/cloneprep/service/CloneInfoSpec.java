/*
 * Selects the clones of one template on a vCenter. The UUID filter is optional, and the primitive
 * requestExtendedInfo is false unless set.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class CloneInfoSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;
    public String                    templateId;
    @VmodlOptional(reason = "Optional, all the clones of the template if not passed.")
    public String[]                  cloneUUIDs;
    @VmodlOptional
    public boolean                   requestExtendedInfo;
}
