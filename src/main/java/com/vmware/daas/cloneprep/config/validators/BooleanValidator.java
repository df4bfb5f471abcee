/*
 * Converts a config string into a Boolean, accepting only the words true and false in any letter
 * case; validate then accepts every parsed value.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class BooleanValidator implements ConfigPropertyValidator<Boolean> {
    @Override
    public void validate(ConfigProperty<Boolean> configProperty, Boolean value) throws CPInvalidConfigPropertyException {
    }

    @Override
    public Boolean parseValue(ConfigProperty<Boolean> configProperty, String value) throws CPInvalidConfigPropertyException {
        // equalsIgnoreCase is called on the literal, so a null value fails both tests and reaches
        // the exception, as do strings such as " true", "yes" or "1".
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }

        if ("false".equalsIgnoreCase(value)) {
            return false;
        }

        throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                String.format("invalid config property value: %s, value for %s must be true or false", value,
                        configProperty.getKey().toString()));
    }
}
