package com.vmware.daas.cloneprep.common.profiling;

/**
 * Describes contract by which object entities participate in Performance Profiling.
 */
public interface Profileable {
   /**
    * Returns a profile entry associated with the class that implements this interface.
    * @return
    */
   ProfileEntry getProfileEntry();
}
