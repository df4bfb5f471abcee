/*
 * Holds one typed configuration value together with its key and the validator that parses and
 * checks it. A value is validated before it is stored, so a failed set keeps the old value. Null
 * skips validation and is stored, which ConfigManager later reports as unset. setValueFromString
 * calls parseValue on the validator, so a validator must be attached first.
 */
package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * The class representing a configuration property
 */
public class ConfigProperty<T> {
    private final ConfigKey key;
    private T value;
    private ConfigPropertyValidator<T> validator;

    ConfigProperty(ConfigKey key) throws CPInvalidConfigPropertyException {
         this.key = key;
    }

    public ConfigKey getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    public ConfigProperty<T> setValueFromString(String value)
            throws CPInvalidConfigPropertyException {
        return setValue(validator.parseValue(this, value));
    }

    public ConfigProperty<T> setValue(T value) throws CPInvalidConfigPropertyException {
        if (validator != null && value != null) {
            validator.validate(this, value);
        }

        this.value = value;
        return this;
    }

    public ConfigPropertyValidator<T> getValidator() {
        return validator;
    }

    public ConfigProperty<T> setValidator(ConfigPropertyValidator<T> validator)
            throws CPInvalidConfigPropertyException {
        this.validator = validator;
        // Re-checks an already stored value against the newly attached validator.
        if (value != null) {
            validator.validate(this, value);
        }

        return this;
    }
}
