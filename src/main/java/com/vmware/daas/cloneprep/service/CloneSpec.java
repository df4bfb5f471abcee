/*
 * Holds the settings shared by clone requests and is extended by the provisioning and resync
 * specs. It covers the target connection, optional AD and domain-join data, the placement folder,
 * storage, compute and network specs, and flags for priming, activation and waiting. Several
 * fields are optional only under the conditions their annotations state, such as folderMoid and
 * folderName standing in for each other.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class CloneSpec {
    public VcConfig.VcConnectionSpec vcConnSpec;

    @VmodlOptional(reason = "Optional if AD operations are done outside of NGVC.")
    public AdConfig.AdConnectionSpec adConnSpec;

    @VmodlOptional(reason = "Optional if AD is NOT out of band or master VM is already domain joined")
    public ParentDomainJoinInfo parentDjoinInfo;

    @VmodlOptional(reason = "Required for Sysprep Domain Join customization, optional otherwise")
    public GuestCustomizationSpec guestCustSpec;

    /**
     * Being a primitive, this reads false whenever a caller leaves it unset, so the optional case
     * means the default false applies.
     */
    @VmodlOptional(reason = "This is Not required if AD operations are done out of band")
    public boolean reuseAdAccount;

    @VmodlOptional(reason = "This is not required if folderName is specified")
    public String folderMoid;

    @VmodlOptional(reason = "This is not required if folderMoid is specified")
    public String folderName;

    public ResourceInfo.StorageSpec storageSpec;

    public ResourceInfo.ComputeSpec computeSpec;

    @VmodlOptional
    public ComputeOverrideSpec computeOrideSpec;

    /**
     * An array, so one request can list several network specs; the field is null when omitted.
     */
    @VmodlOptional()
    public ResourceInfo.NetworkSpec[] networkSpecs;

    @VmodlOptional()
    public AdvancedConfigurationSpec advancedConfig;
    
    // Flag to indicate if the machines created by this request should
    // be marked as primed
    public boolean markAsPrimed;
    
    @VmodlOptional(reason="If not provided we generate the internal template machine name. Do not set when out of band AD operation is done")
    public String itMachineName;

    @VmodlOptional()
    public String cloneProfileId;

    @VmodlOptional()
    public String replicaProfileId;
    
    // Boolean flag to determine if the clones should be activated before returning.
    public boolean activate;

    // Boolean flag to determine if the request should wait for customization to complete.
    public boolean waitForCustomization;

    @VmodlOptional(reason = "Optional to maintain backward compatibility with clients (like HCS) that are not doing smart provisioning.")
    public SmartSpec smartSpec;
}
