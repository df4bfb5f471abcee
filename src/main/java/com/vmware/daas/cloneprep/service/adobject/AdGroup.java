/*
 * Directory group record: a name beside its inherited cn and dn, plus its member users.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class AdGroup extends AdBaseObject {
    public String name;
    public List<AdUser> users;
}
