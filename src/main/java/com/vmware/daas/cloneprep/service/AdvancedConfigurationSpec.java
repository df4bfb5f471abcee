/*
 * Carries advanced settings as a map from string keys to string values.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.Map;

@VmodlDataClass
public class AdvancedConfigurationSpec {
    public Map<String, String> configMap;
}
