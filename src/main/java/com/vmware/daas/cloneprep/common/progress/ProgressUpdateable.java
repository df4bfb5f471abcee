/*
 * Declares an empty interface that CloneProgressUpdateable extends.
 */
package com.vmware.daas.cloneprep.common.progress;

public interface ProgressUpdateable {
}
