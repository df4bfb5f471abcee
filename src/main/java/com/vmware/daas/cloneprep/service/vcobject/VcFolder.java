/*
 * Abstract folder base that adds a path string; it cannot be instantiated directly.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public abstract class VcFolder extends VcBaseObject {
    public String path;
}
