package com.vmware.daas.cloneprep.common.callbacks;

/**
 * Base interface all parameter for actions should extend
 */
public interface ActionInParam {
}
