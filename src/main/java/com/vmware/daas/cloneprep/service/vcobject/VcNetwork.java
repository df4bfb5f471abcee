/*
 * Network record. networkType is a plain string, so the NetworkType enum lists names but does not
 * constrain the field.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class VcNetwork extends VcObject {
    public enum NetworkType {
        DVS_PORT_GROUP,
        CVDS_PORT_GROUP,
        OPAQUE_NETWORK,
        STANDARD_SWITCH;
    }

    public String networkType;
    public String vSwitchName;
    public int capacity;

}
