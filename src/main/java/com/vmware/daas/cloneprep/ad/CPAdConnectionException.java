package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.common.CPConnectionException;
import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;
import com.vmware.daas.cloneprep.service.Fault.FaultType;

/**
 * Exception related to connections to the AD server and returns a retryable fault type.
 *
 */
public class CPAdConnectionException extends CPConnectionException {

   private static final long serialVersionUID = 701567143821854589L;

   public CPAdConnectionException(Throwable cause, AdConnectionSpec adConnSpec) {
      super(cause);
   }

   @Override
   public FaultType getFaultType() {
      // Connection failures are reported as retryable AD faults, so the caller may try the
      // operation again.
      return FaultType.AD_FAULT_RETRYABLE;
   }
}
