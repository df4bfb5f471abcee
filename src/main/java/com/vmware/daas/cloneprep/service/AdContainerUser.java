/*
 * One container path and the user CNs listed under it, used as an element of AdUsersSpec.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class AdContainerUser {
    public String       containerPath;
    public List<String> userCnList;
}
