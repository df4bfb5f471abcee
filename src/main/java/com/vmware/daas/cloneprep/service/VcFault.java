package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when a VC related exception occurs.
 */
@VmodlOmit
public class VcFault extends ClonePrepFault {
   /**
    * Marked VmodlOmit. Each constructor forwards its arguments unchanged to ClonePrepFault.
    */
   public VcFault() {
      super();
   }

   public VcFault(final String msg) {
      super(msg);
   }

   public VcFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
