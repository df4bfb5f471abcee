/*
 * Groups the disk actions for one clone: one provisioning spec, an array of existing-disk specs
 * for resync, and one detach spec.
 */
package com.vmware.daas.cloneprep.service;

public class PersistentDiskActionSpec {
    public ProvisioningDiskSpec provisioningDiskSpec;
    public ExistingDiskSpec[]   resyncDiskSpec;
    public DetachDiskSpec       detachDiskSpec;
}
