/*
 * Splits a comma-separated config string into a list of strings and applies no checks to the
 * elements.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ListValidator implements ConfigPropertyValidator<List<String>> {

    @Override
    public void validate(ConfigProperty<List<String>> configProperty, List<String> value)
            throws CPInvalidConfigPropertyException {
        return;
    }

    @Override
    public List<String> parseValue(ConfigProperty<List<String>> configProperty, String value)
            throws CPInvalidConfigPropertyException {
        // Null, empty or whitespace-only input yields an empty, modifiable ArrayList.
        if (StringUtils.isBlank(value)) {
           return new ArrayList<>();
        }
        // Elements are not trimmed and inner empties stay, so "a,,b" gives a, "", b; trailing
        // empties are dropped, so "a,b," gives a, b and ",,," gives an empty array.
        String[] elements = value.split(",");
        if (elements != null && elements.length != 0) {
            return Arrays.asList(elements);
        } else {
            return new ArrayList<>();
        }
    }
}
