/*
 * Wraps the details of one detachable disk: its existing disk and its datastore.
 */
package com.vmware.daas.cloneprep.service;

public class DetachDiskSpec {
    public DiskInfo.DetachableDiskInfo detachableDiskInfo;
}
