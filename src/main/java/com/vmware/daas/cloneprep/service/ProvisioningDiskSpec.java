/*
 * Describes one disk to provision: its type, usage and delta disk format, plus an optional disk
 * profile id. ResourcePrimingSpec holds an array of these as cloneDiskSpecs, and
 * PersistentDiskActionSpec holds one as provisioningDiskSpec.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class ProvisioningDiskSpec {
   public DiskInfo.DiskType                          diskType;
   @VmodlOptional(reason = "Required only for system disposable disk")
   public DiskInfo.AttachableDiskInfo                attachableDiskInfo;
   @VmodlOptional
   public String                                     diskProfileId;
   public DiskInfo.DeltaDiskFormatInfo               deltaDiskFormat;
   public DiskInfo.DiskUsage                         diskUsage;
}
