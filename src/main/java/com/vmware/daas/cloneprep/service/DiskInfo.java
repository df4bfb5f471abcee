/*
 * Groups the enums and small data classes that describe disks: each kind's persistency and
 * attachability, usage codes, existing or new attachable disks, detachable disks and delta-disk
 * formats.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class DiskInfo {
    /**
     * OS_PERSISTENT is the only kind that cannot be attached; the other four are attachable, two
     * persistent and two not.
     */
    public enum DiskType {
        OS_PERSISTENT(DiskPersistency.Persistent, false),
        SYSTEM_DISPOSABLE_DISK(DiskPersistency.NonPersistent, true),
        USER_DISK(DiskPersistency.Persistent, true),
        APP_PERSISTENT(DiskPersistency.Persistent, true),
        APP_NON_PERSISTENT(DiskPersistency.NonPersistent, true);

        /**
         * Set once per constant by the constructor below; each constant holds a single value seen
         * by every user of it.
         */
        @VmodlOmit
        public boolean isAttachable;

        @VmodlOmit
        public DiskPersistency diskPersistency;

        @VmodlOmit
        DiskType(DiskPersistency diskMode, boolean attachableDisk) {
            diskPersistency = diskMode;
            isAttachable = attachableDisk;
        }
    };

    public enum DiskPersistency {
        Persistent, NonPersistent
    }

    public enum DiskUsage {
        /**
         * Primary maps to code 1 and Secondary to 2 through getValue.
         */
        Primary(1), Secondary(2);

        private final int value;
        DiskUsage(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    public static class ExistingDiskInfo {
        public String diskName;
        public String diskPath;
    }

    public static class ExistingAttacheableDiskInfo extends ExistingDiskInfo {
    }

    public static class NewAttacheableDiskInfo {
        public long diskSize;
        public String diskName;
    }

    public static class AttachableDiskInfo {
        /**
         * The two optional reasons pair up: a new disk fills newDiskInfo, while an existing one
         * fills existingDiskInfo.
         */
        @VmodlOptional(reason = "Optional if this is an existing disk")
        public NewAttacheableDiskInfo newDiskInfo;

        @VmodlOptional(reason = "Optional if this is a new disk")
        public ExistingAttacheableDiskInfo existingDiskInfo;

        @VmodlOptional
        public String mountPoint;
    }

    public static class DetachableDiskInfo {
        public ExistingDiskInfo existingDiskInfo;
        public String datastoreMoid;
    }

    public static class DeltaDiskFormatInfo {

        public enum DeltaDiskFormat {
            RedoLog,
            SeSparse,
            Native
        }

        public DeltaDiskFormat deltaDiskFormat;
        /**
         * A primitive int, so an unset grain size reads zero.
         */
        @VmodlOptional
        public int grainSize;
    }
}
