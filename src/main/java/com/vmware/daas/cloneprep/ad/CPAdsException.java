/*
 * Base exception for failed AD operations. Subclasses pass the same cause, connection spec,
 * container and account arguments up, and override getFaultType to pick a more specific fault.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPException;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * CP-AD operation failed. E.g. unable to reset password.
 */
public class CPAdsException extends CPException {

   private static final long serialVersionUID = 4178218628302061750L;

   public CPAdsException(Throwable cause, AdConnectionSpec adContainerConnectionSpec, String containerDn) {
      super(cause);
   }

   public CPAdsException(Throwable cause, AdConnectionSpec adContainerConnectionSpec, String containerDn,
            String computerAccountName) {
      super(cause);
   }

   /**
    * The fault type used when no subclass overrides this method.
    */
   @Override
   public FaultType getFaultType() {
      return FaultType.AD_FAULT_FATAL;
   }
}
