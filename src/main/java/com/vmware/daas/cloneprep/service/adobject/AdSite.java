/*
 * Directory site record with only the inherited cn and dn fields.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdSite extends AdBaseObject {

}
