/*
 * Passes a config string through unchanged and accepts any value, including null or empty, so
 * properties using it get no parsing or checks.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class StringValidator implements ConfigPropertyValidator<String> {
    @Override
    public void validate(ConfigProperty<String> configProperty, String value)
            throws CPInvalidConfigPropertyException {
        return;
    }

    @Override
    public String parseValue(ConfigProperty<String> configProperty, String value)
            throws CPInvalidConfigPropertyException {
        return value;
    }
}
