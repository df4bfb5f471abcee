package com.vmware.daas.cloneprep.vcsubsystem;

// marker interface for objects that can be cached.

public interface Cacheable {
}
