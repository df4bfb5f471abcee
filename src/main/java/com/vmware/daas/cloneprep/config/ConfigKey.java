/*
 * Common key type that lets ConfigManager store named and public configuration keys in one map.
 */
package com.vmware.daas.cloneprep.config;

public interface ConfigKey {
}
