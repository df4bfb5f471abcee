/*
 * Gives a CPU count, cores per socket and memory in megabytes; coresPerSocket is an int, so an
 * unset value reads zero.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class ComputeOverrideSpec {
    public int numCPU;

    @VmodlOptional(reason = "If not specified the clones will be provisioned with 1 core per socket")
    public int coresPerSocket;

    public int memoryInMB;
}
