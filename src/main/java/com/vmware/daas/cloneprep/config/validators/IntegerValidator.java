/*
 * Parses a config string as an Integer, then checks it against optional inclusive bounds and an
 * optional set of forbidden values. These limits come from the two-argument constructor or from
 * setters that return the same validator, so the calls can be chained.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

import java.util.HashSet;
import java.util.Set;

public class IntegerValidator implements ConfigPropertyValidator<Integer> {
    /**
     * Null means no bound on that side; the int constructor and setters box a value in.
     */
    private Integer min;
    private Integer max;
    private Set<Integer> invalidValues;

    public IntegerValidator() {}

    public IntegerValidator(int min, int max) {
        this.min = min;
        this.max = max;
    }

    @Override
    public void validate(ConfigProperty<Integer> configProperty, Integer value)
            throws CPInvalidConfigPropertyException {
        // Checks run in the order lower bound, upper bound, forbidden set, so only the first
        // failure is reported; with min 1 and max 10, 0 and 11 are rejected while 1 and 10 pass.
        if (min != null && value < min) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %d, value for %s must be greator than or equal to %d",
                            value, configProperty.getKey().toString(), min));
        }

        if (max != null && value > max) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %d, value for %s must be less than or equal to %d",
                            value, configProperty.getKey().toString(), max));
        }

        if (invalidValues != null && invalidValues.contains(value)) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %d, value for %s cannot this value.", value,
                            configProperty.getKey().toString()));
        }
    }

    @Override
    public Integer parseValue(ConfigProperty<Integer> configProperty, String value)
            throws CPInvalidConfigPropertyException {
        try {
            // Integer.valueOf allows an optional sign but no spaces or decimals; "12 ", "1.5", a
            // null string and out-of-range input such as 3000000000 all throw
            // NumberFormatException.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %s, value for %s must be a valid integer", value,
                            configProperty.getKey().toString()));
        }
    }

    public IntegerValidator setMin(int min) {
        this.min = min;
        return this;
    }

    public IntegerValidator setMax(int max) {
        this.max = max;
        return this;
    }

    public IntegerValidator addInvalidValue(int v) {
        // The set is created on the first call, so a validator never given forbidden values skips
        // that check.
        if (invalidValues == null) {
            invalidValues = new HashSet<>();
        }
        invalidValues.add(v);
        return this;
    }

}
