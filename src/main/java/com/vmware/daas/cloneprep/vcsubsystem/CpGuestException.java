package com.vmware.daas.cloneprep.vcsubsystem;

import com.vmware.daas.cloneprep.common.CPException;

/**
 * Records the failure of an operation inside a VM's guest (guest files and processes).
 */
public class CpGuestException extends CPException {
   private static final long serialVersionUID = 4160952613781530121L;

   /**
    * Carries the message and underlying cause of a failed guest file or process operation up to
    * CPException unchanged.
    */
   public CpGuestException(String message, Throwable cause) {
      super(message, cause);
   }
}
