package com.vmware.daas.cloneprep.common.callbacks;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Builds an appropriate exception for each failure reported
 */
public interface FaultBuilder {
   /**
    * Maps a caught exception to the CPException to report for it.
    */
   CPException invoke(Exception e);
}
