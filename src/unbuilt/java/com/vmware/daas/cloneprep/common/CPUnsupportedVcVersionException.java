/*
 * Specializes the unsupported-version exception for vCenter: the base class formats the message
 * from the two versions, and this class reports the UNSUPPORTED_VC_VERSION fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.cloneprep.vcsubsystem.Version;

public class CPUnsupportedVcVersionException extends CPUnsupportedVersionException {

   private static final long serialVersionUID = -3867417598575916575L;

   public CPUnsupportedVcVersionException(final Version minSupportedVer, final Version thisVcVer) {
      super(minSupportedVer, thisVcVer);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.UNSUPPORTED_VC_VERSION;
   }
}
