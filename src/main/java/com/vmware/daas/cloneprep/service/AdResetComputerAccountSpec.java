/*
 * Adds the container path and password used to reset a computer account.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdResetComputerAccountSpec extends AdComputerAccountSpec {
    public String containerPath;
    public String password;
}
