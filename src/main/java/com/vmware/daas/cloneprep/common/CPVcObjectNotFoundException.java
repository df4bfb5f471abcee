/*
 * Narrows the vSphere subsystem exception to a missing managed object so callers can catch that
 * case by type. All four arguments go unchanged to CPVcSubsystemException.
 */
package com.vmware.daas.cloneprep.common;

import com.vmware.daas.cloneprep.vcsubsystem.VcOperationContext;
import com.vmware.vim25hic.MethodFault;

public class CPVcObjectNotFoundException extends CPVcSubsystemException {

   private static final long serialVersionUID = -3114158174419533149L;

   public CPVcObjectNotFoundException(
         final String message,
         final MethodFault mf,
         final Throwable t,
         final VcOperationContext vcOperationContext) {
      super(message, mf, t, vcOperationContext);
   }
}
