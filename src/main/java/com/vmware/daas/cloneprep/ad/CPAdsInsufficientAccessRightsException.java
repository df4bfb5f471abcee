/*
 * Signals that AD refused an operation for lack of access rights; it reuses the four-argument
 * CPAdsException constructor and reports AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS in place of the base
 * fatal type.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * CP-AD operation failed due to insufficient access rights.
 */
public class CPAdsInsufficientAccessRightsException extends CPAdsException {

   public CPAdsInsufficientAccessRightsException(Throwable cause, AdConnectionSpec adConnSpec, String containerDn,
         String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public FaultType getFaultType() {
      return FaultType.AD_FAULT_INSUFFICIENT_ACCESS_RIGHTS;
   }
}
