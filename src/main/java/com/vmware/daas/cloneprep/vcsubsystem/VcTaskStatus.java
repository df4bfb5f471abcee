package com.vmware.daas.cloneprep.vcsubsystem;

/**
 * Defines task statuses
 *
 */
public enum VcTaskStatus {
   /**
    * handleVcException picks TimedOut for CPVcTaskTimedOutException and Error for any other
    * exception.
    */
   Error, Success, TimedOut
}
