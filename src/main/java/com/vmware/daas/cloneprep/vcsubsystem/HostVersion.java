/*
 * A Version for hosts: toString labels both the host version and the host API version, and a
 * failed support check is rethrown as CPUnsupportedHostVersionException carrying
 * Version.MIN_VERSION and this version.
 */
package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPUnsupportedHostVersionException;
import com.vmware.daas.cloneprep.common.CPUnsupportedVersionException;
import com.vmware.daas.vimclient.Version;

public class HostVersion extends Version {

    public HostVersion(int major, int minor, int update) {
        super(major, minor, update);
    }

    public HostVersion(String hostVersion) {
        // One string serves as both the version and the API version.
        this(hostVersion, hostVersion);
    }

    public HostVersion(String inputVersion, String inputApiVersion) {
        super(inputVersion, inputApiVersion);
    }

    @Override
    public String toString() {
        return  "Host Version: " + this.version + ", Host API Version: " + this.apiVersion;
    }

    @Override
    public void validateVersionSupport() throws CPUnsupportedVersionException {
        try {
              super.validateVersionSupport();
           } catch (CPUnsupportedVersionException ex) {
              throw new CPUnsupportedHostVersionException(Version.MIN_VERSION, this);
           }
    }
}
