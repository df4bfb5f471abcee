/*
 * Reports one clone's progress within a request: a percentage, the version of its last update, a
 * state running from QUEUED through RUNNING to a final outcome, and an optional fault.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class CloneProgress {
    public int percentage;
    public int lastUpdatedVersion;
    public CloneProgressState status;
    public String cloneUUID;
    @VmodlOptional
    public Fault fault;

    public static enum CloneProgressState {
        QUEUED,
        RUNNING,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }
}
