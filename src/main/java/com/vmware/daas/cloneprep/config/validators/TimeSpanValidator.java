/*
 * Parses a config string into a TimeSpan and checks it against an optional minimum and maximum.
 * The bounds are set through chaining setters that take strings in the same format parseValue
 * reads.
 */
package com.vmware.daas.cloneprep.config.validators;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigProperty;
import com.vmware.daas.cloneprep.config.ConfigPropertyValidator;

public class TimeSpanValidator implements ConfigPropertyValidator<TimeSpan> {
    /**
     * Null leaves that side unbounded; whether a value equal to a bound passes depends on
     * TimeSpan.shorterThan and longerThan.
     */
    private TimeSpan min;
    private TimeSpan max;

    @Override
    public void validate(ConfigProperty<TimeSpan> configProperty, TimeSpan value)
            throws CPInvalidConfigPropertyException {
        if (min != null && value.shorterThan(min)) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %s, value for %s must be longer than %s", value.toString(),
                            configProperty.getKey().toString(), min.toString()));
        }

        if (max != null && value.longerThan(max)) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %s, value for %s must be shorter than %s", value.toString(),
                            configProperty.getKey().toString(), max.toString()));
        }
    }

    @Override
    public TimeSpan parseValue(ConfigProperty<TimeSpan> configProperty, String value)
            throws CPInvalidConfigPropertyException {
        try {
            return TimeSpan.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new CPInvalidConfigPropertyException(configProperty.getKey().toString(), value,
                    String.format("invalid config property value: %s, value for %s must be a valid TimeSpan", value,
                            configProperty.getKey().toString()));
        }
    }

    public TimeSpanValidator setMin(String min) {
        // The bound is parsed when the setter is called, so an exception from TimeSpan.valueOf on
        // a malformed bound surfaces while the validator is being built, not during validation.
        this.min = TimeSpan.valueOf(min);
        return this;
    }

    public TimeSpanValidator setMax(String max) {
        this.max = TimeSpan.valueOf(max);
        return this;
    }
}
