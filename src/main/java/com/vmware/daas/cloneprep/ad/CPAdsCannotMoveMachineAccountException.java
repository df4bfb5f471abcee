/*
 * Signals that a computer account could not be moved in AD; it passes its arguments to
 * CPAdsException and reports AD_FAULT_CANNOT_MOVE_MACHINE_ACCT instead of the base class's fatal
 * fault type.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * CP-AD operation failed: unable to move the computer account.
 */
public class CPAdsCannotMoveMachineAccountException extends CPAdsException {

   public CPAdsCannotMoveMachineAccountException(Throwable cause, AdConnectionSpec adConnSpec,
         String containerDn, String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public FaultType getFaultType() {
      return FaultType.AD_FAULT_CANNOT_MOVE_MACHINE_ACCT;
   }
}
