/*
 * Extends the shared clone settings with a source template, disk specs, per-clone creation specs,
 * a persistence flag and a disk action spec.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class CloneProvisioningSpec extends CloneSpec {
    public SourceTemplateSpec masterVmSpec;

    public ProvisioningDiskSpec[] cloneDiskSpecs;

    public boolean persistentClone;

    public SingleCloneCreationSpec[] singleCloneSpecs;

    public PersistentDiskActionSpec diskActionSpec;

}
