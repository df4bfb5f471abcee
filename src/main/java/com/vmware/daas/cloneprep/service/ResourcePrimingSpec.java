/*
 * Full input for priming a source VM: the VC connection, optional AD and parent domain join data,
 * guest customization, the master VM and its snapshot, storage and compute placement, and clone
 * disk specs. Optional overrides, profile ids, advanced settings, network mappings and template
 * settings can be added. Fields without VmodlOptional are required, and each optional field states
 * its condition in the annotation reason.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class ResourcePrimingSpec {
    public VcConfig.VcConnectionSpec    vcConnSpec;
    @VmodlOptional(reason = "Optional if AD is out of band")
    public AdConfig.AdConnectionSpec    adConnSpec;
    @VmodlOptional(reason = "Optional if AD is NOT out of band or master VM is already domain joined")
    public ParentDomainJoinInfo         parentDjoinInfo;
    @VmodlOptional(reason = "Required for Sysprep Domain Join customization, optional otherwise")
    public GuestCustomizationSpec       guestCustSpec;
    public SourceTemplateSpec           masterVmSpec;
    public ResourceInfo.StorageSpec     storageSpec;
    public ResourceInfo.ComputeSpec     computeSpec;
    @VmodlOptional(reason = "If not provided we generate the internal template machine name. Do not set when out of band AD operation is done")
    public String                       itMachineName;

    @VmodlOptional
    public ComputeOverrideSpec[]        computeOrideSpecs;
    @VmodlOptional
    public String                       cloneProfileId;
    /**
     * One ProvisioningDiskSpec per clone disk; this array is required, while the profile ids on
     * either side are optional.
     */
    public ProvisioningDiskSpec[]       cloneDiskSpecs;
    @VmodlOptional
    public String                       replicaProfileId;
    @VmodlOptional
    public AdvancedConfigurationSpec    advancedConfig;
    @VmodlOptional
    public ResourceInfo.NetworkSpec[]   networkSpecs;
    
    @VmodlOptional
    public TemplateSpec                 templateSpec;
    /**
     * Constant resource pool name; because it is static, it belongs to the class and is not part
     * of any spec instance.
     */
    public static final String          UNKNOWN_RESOURCE_POOL = "UnknownResourcePool";
    
}
