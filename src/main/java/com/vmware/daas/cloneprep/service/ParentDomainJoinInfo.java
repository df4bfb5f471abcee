/*
 * Domain join details for the parent machine: the domain FQDN, the computer name and the machine
 * password.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class ParentDomainJoinInfo {
   public String fqdn;
   public String computerName;
   public String machinePassword;
}
