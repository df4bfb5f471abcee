/*
 * Adds the initial password and description that creating a computer account needs.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdCreateComputerAccountSpec extends AdComputerAccountSpec {
    public String password;
    public String description;
}
