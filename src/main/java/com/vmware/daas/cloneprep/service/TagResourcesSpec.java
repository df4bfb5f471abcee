/*
 * Request to tag a set of clones on one VC: the clone UUIDs, an optional resource pool moid, and
 * the category and tag to apply, both from TaggingSpec.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

import java.util.List;

@VmodlDataClass
public class TagResourcesSpec {
    public VcConfig.VcConnectionSpec vcSpec;
    public List<String>              cloneUuids;
    @VmodlOptional(reason="Not needed if throttling mechanism is not used")
    public String                    rpMoid;
    public TaggingSpec.CategorySpec  catSpec;
    public TaggingSpec.TagSpec       tagSpec;
}
