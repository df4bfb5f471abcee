/*
 * Specializes the unsupported-version exception for hosts: the base class builds the message from
 * the two versions, and this class only changes the fault type.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.service.Fault;
import com.vmware.daas.vimclient.Version;

public class CPUnsupportedHostVersionException extends CPUnsupportedVersionException {

   private static final long serialVersionUID = -8074307071752039055L;

   public CPUnsupportedHostVersionException(final Version minSupportedVer, final Version thisVcVer) {
      super(minSupportedVer, thisVcVer);
   }

   @Override
   public Fault.FaultType getFaultType() {
      return Fault.FaultType.UNSUPPORTED_HOST_VERSION;
   }
}
