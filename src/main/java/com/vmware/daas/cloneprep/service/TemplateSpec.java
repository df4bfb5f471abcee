/*
 * Template settings: a required id, an optional folder name and an unprime cleanup flag.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class TemplateSpec {

    public String id;
    @VmodlOptional
    public String folderName;
    /**
     * Primitive boolean, so it is false when not set.
     */
    @VmodlOptional
    public boolean unprimeCleanup;

}
