/*
 * Signals that a parent VM cannot be used, and carries a Reason value that callers read back
 * through getInvalidOperationReason. toString appends that reason after the inherited exception
 * text. Every instance reports the INVAlID_CONFIGURATION_FATAL fault type, whatever its reason.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;

public class CPInvalidParentVmException extends CPException {

   private static final long serialVersionUID = -6084127141839318859L;

   public static enum Reason {
      None,
      VmIsTemplate,
      InvalidSnapshotDiskConfiguration,
      SnapshotNotFound,
      MismatchedScsiControllerForResyncUnder25Api;
   }

   /**
    * This form passes no message to the superclass, so only the reason identifies the failure.
    */
   public CPInvalidParentVmException(final CPInvalidParentVmException.Reason reason) {
      mReason = reason;
   }

   public CPInvalidParentVmException(
         final String message,
         final CPInvalidParentVmException.Reason reason) {
      super(message);
      mReason = reason;
   }

   /**
    * Returns the reason why an InvalidParentVm exception was thrown.
    */
   public CPInvalidParentVmException.Reason getInvalidOperationReason() {
      return mReason;
   }

   @Override
   public String toString() {
      // Example: reason SnapshotNotFound gives the inherited text followed by ", reason:
      // SnapshotNotFound", and a null reason prints as "null".
      return String.format("%s, reason: %s", super.toString(), mReason);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.INVAlID_CONFIGURATION_FATAL;
   }

   private final Reason mReason;
}
