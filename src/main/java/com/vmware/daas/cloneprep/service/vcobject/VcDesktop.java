/*
 * Desktop VM reference that adds instance and clone UUIDs and a customization state string to its
 * id and name.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcDesktop extends VcBasicInfo {
    public String instanceUUID;
    public String cloneUUID;
    public String customizationState;
}
