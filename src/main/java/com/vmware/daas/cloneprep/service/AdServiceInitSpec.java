/*
 * Carries an optional map of string settings for AdService.initialize(AdServiceInitSpec); the map
 * may be left null.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

import java.util.Map;

@VmodlDataClass
public class AdServiceInitSpec {
    @VmodlOptional(reason = "Currently there's no specific config parameters identified.")
    public Map<String, String> initMap;
}
