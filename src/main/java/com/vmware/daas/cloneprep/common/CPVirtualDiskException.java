/*
 * Signals a virtual disk problem, with a Reason naming which part of the disk setup was missing or
 * invalid. toString appends that reason, and the fault type is always VC_FAULT_FATAL.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPVirtualDiskException extends CPException {
   /**
    * Describes exception reason
    */
   public static enum Reason {
      DiskNotFound,
      DiskControllerNotFound,
      InvalidDiskControllerType,
      FileBackingNotFound
   }

   /**
    * Return the reason why an exception was thrown.
    */
   public Reason getExceptionReason() {
      return mReason;
   }

   public CPVirtualDiskException(final String message, final Reason reason) {
      super(message);
      mReason = reason;
   }

   @Override
   public String toString() {
      // Example: reason DiskNotFound gives the inherited text followed by ", reason:
      // DiskNotFound." with a trailing period.
      return String.format("%s, reason: %s.", super.toString(), getExceptionReason());
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.VC_FAULT_FATAL;
   }

   private static final long serialVersionUID = -7103615719603082235L;

   private final Reason mReason;
}
