/*
 * Adds the target container path that a computer account is moved to.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdMoveComputerAccountSpec extends AdComputerAccountSpec {
    public String containerPath;
}
