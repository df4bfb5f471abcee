/*
 * Wraps a list of users. Extending AdBase gives it the "@class" type property.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.List;

@VmodlDataClass
public class AdUserList extends AdBase {
    public List<AdUser> adUserList;
}
