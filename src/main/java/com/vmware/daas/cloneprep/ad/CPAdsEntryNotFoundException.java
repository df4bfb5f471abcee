/*
 * Signals a computer account missing from AD; it passes its arguments to CPAdsException and
 * overrides getFaultType to report AD_FAULT_CANNOT_MOVE_MACHINE_ACCT rather than AD_FAULT_FATAL.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * Computer account in AD not found.
 */
public class CPAdsEntryNotFoundException extends CPAdsException {

   public CPAdsEntryNotFoundException(Throwable cause, AdConnectionSpec adConnSpec, String containerDn,
         String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public FaultType getFaultType() {
      return FaultType.AD_FAULT_CANNOT_MOVE_MACHINE_ACCT;
   }
}
