package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when an AD related exception occurs.
 */
@VmodlOmit
public class AdFault extends ClonePrepFault {

   public AdFault() {
      super();
   }

   public AdFault(final String msg) {
      super(msg);
   }

   public AdFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
