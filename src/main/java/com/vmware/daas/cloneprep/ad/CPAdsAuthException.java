package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * Exception related to AD authentication, such as invalid AD user/password. We can't do anything
 * about it so it is fatal, non-retryable.
 */
public class CPAdsAuthException extends CPAdsException {

   private static final long serialVersionUID = 4188218628882061750L;

   public CPAdsAuthException(Throwable cause, AdConnectionSpec adConnSpec, String containerDn,
         String computerAccountName) {
      super(cause, adConnSpec, containerDn, computerAccountName);
   }

   @Override
   public FaultType getFaultType() {
      // Overrides the fatal default of CPAdsException so that bad credentials can be told apart
      // from other AD failures.
      return FaultType.AD_FAULT_AUTHENTICATION;
   }
}
