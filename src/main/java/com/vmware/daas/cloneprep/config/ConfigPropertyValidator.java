package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * Parse and check rules for one property type; both methods report bad input by throwing.
 */
public interface ConfigPropertyValidator<T> {
    /**
     * Validate the given configuration property.
     */
    void validate(ConfigProperty<T> property, T value) throws CPInvalidConfigPropertyException;

    /**
     * Parse a string form of the configuration property in to its real type
     */
    T parseValue(ConfigProperty<T> property, String str) throws CPInvalidConfigPropertyException;
}
