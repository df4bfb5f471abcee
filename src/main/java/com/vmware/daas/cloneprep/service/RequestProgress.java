/*
 * Snapshot of one request's progress: its type, state, start and end times, version, success and
 * failure counts, overall percentage, and optionally a fault and per-clone progress entries.
 * RequestProgressListener.onProgress receives instances of this class.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class RequestProgress {
    public enum RequestProgressState {
        RUNNING, SUCCEEDED, FAILED, CANCELLED
    };

    public RequestType          requestType;
    public long                 startTime;
    public long                 endTime;
    public RequestProgressState state;
    public String               requestId;
    public int                  version;
    public int                  successCount;
    public int                  failureCount;
    public int                  overallPercentage;
    @VmodlOptional
    public Fault                fault;
    @VmodlOptional
    public CloneProgress[]      cloneProgress;
}
