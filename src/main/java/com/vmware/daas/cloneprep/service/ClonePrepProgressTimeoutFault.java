package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when waiting for a request progress times out.
 */
@VmodlOmit
public class ClonePrepProgressTimeoutFault extends ClonePrepFault {

   public ClonePrepProgressTimeoutFault() {
      super();
   }

   public ClonePrepProgressTimeoutFault(final String msg) {
      super(msg);
   }

   public ClonePrepProgressTimeoutFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
