package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * Exception related to password violation such as too short, etc. We can't do anything so it is
 * fatal, non-retryable.
 */
public class CPAdsConstraintViolationException extends CPAdsException {

   private static final long serialVersionUID = 4188218627883061750L;

   public CPAdsConstraintViolationException(Throwable cause, AdConnectionSpec adConnSpec, String containerDn,
         String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public FaultType getFaultType() {
      // Overrides the fatal default of CPAdsException so that password and other constraint
      // violations keep their own fault type.
      return FaultType.AD_FAULT_CONSTRAINT_VIOLATION;
   }
}
