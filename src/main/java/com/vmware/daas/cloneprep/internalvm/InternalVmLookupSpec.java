/*
 * Plain holder of public, mutable, unvalidated fields bundling a source template spec, storage and
 * compute specs, clone disk specs, a replica profile id, a compute override, an fqdn and an
 * advanced configuration; it has no behaviour, so callers set and read the fields directly.
 */
package com.vmware.daas.cloneprep.internalvm;

import com.vmware.daas.cloneprep.service.AdvancedConfigurationSpec;
import com.vmware.daas.cloneprep.service.ComputeOverrideSpec;
import com.vmware.daas.cloneprep.service.ProvisioningDiskSpec;
import com.vmware.daas.cloneprep.service.ResourceInfo;
import com.vmware.daas.cloneprep.service.SourceTemplateSpec;

public class InternalVmLookupSpec {

   public SourceTemplateSpec masterVmSpec;

   public ResourceInfo.StorageSpec datastores;

   public ResourceInfo.ComputeSpec resourcePool;

   public ProvisioningDiskSpec[] cloneDiskSpecs;

   public String replicaProfileId;

   public ComputeOverrideSpec computeOrrideSpec;

   public String fqdn;

   public AdvancedConfigurationSpec advancedConfig;
}
