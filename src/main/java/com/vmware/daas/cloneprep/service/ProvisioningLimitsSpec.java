/*
 * Numeric provisioning limits for one VC: low and high thresholds for CPU and memory, a per-VC
 * limit, a minimum per-cluster limit and a baseline cluster size.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class ProvisioningLimitsSpec {

    public VcConfig.VcConnectionSpec vcConnectionSpec;
    /**
     * Each of the four thresholds starts at -1 and keeps that value unless the caller sets it; the
     * integer limits start at 20, 1 and 3.
     */
    public double cpuThresholdLo = -1;
    public double cpuThresholdHi = -1;
    public double memThresholdLo = -1;
    public double memThresholdHi = -1;
    public int maxVCProvLimit = 20;
    public int minClusterProvLimit = 1;
    public int baselineClusterSize = 3;

    @Override
    public String toString() {
        // Prints every field except vcConnectionSpec, so the connection spec and its password
        // field do not appear in the string.
        return "ProvisioningLimitsSpec{" +
                "cpuThresholdLo=" + cpuThresholdLo +
                ", cpuThresholdHi=" + cpuThresholdHi +
                ", memThresholdLo=" + memThresholdLo +
                ", memThresholdHi=" + memThresholdHi +
                ", maxVCProvLimit=" + maxVCProvLimit +
                ", minClusterProvLimit=" + minClusterProvLimit +
                ", baselineClusterSize=" + baselineClusterSize +
                '}';
    }
}
