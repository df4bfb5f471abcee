package com.vmware.daas.cloneprep.workflowengine;

/**
 * The power operations a ClonesPowerOperationTask can run on clones.
 */
public enum ClonePowerOperationType {
   /** Power the clone on. */
   POWERON,
   /** Shut the guest down, powering the clone off if it does not stop in time. */
   SHUTDOWN,
   /** Power the clone off. */
   POWEROFF,
   /** Shut the guest down and power the clone on again. */
   REBOOT
}
