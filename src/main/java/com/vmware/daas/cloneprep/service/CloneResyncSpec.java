/*
 * Extends the shared clone settings with a new source template, disk specs and per-clone resync
 * specs.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class CloneResyncSpec extends CloneSpec {
    public SourceTemplateSpec newMasterVmSpec;

    public ProvisioningDiskSpec[] diskSpecs;

    public SingleCloneResyncSpec[] singleCloneSpecs;
}
