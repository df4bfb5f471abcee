/*
 * Pairs a disk kind with the name and path of an existing disk.
 */
package com.vmware.daas.cloneprep.service;

public class ExistingDiskSpec {
    public DiskInfo.DiskType diskType;
    public DiskInfo.ExistingDiskInfo existingDiskInfo;
}
