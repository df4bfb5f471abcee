package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * The base of the faults thrown by the clone prep services.
 */
@VmodlOmit
public class ClonePrepFault extends Exception {

   public ClonePrepFault() {
      super();
   }

   public ClonePrepFault(final String msg) {
      super(msg);
   }

   public ClonePrepFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
