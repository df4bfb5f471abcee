/*
 * Directory health record that reuses the SystemHealth status and description fields unchanged.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.service.vcobject.SystemHealth;

@VmodlDataClass
public class AdHealth extends SystemHealth {
}
