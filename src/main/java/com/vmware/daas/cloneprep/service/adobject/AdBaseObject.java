/*
 * Adds the common name and distinguished name shared by directory users, groups and sites.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdBaseObject extends AdBase {
    public String cn; //common name
    public String dn; //distinguishedName
}
