/*
 * Checked ClonePrepFault for an invalid request parameter. Its three constructors pass message and
 * cause to the base unchanged, and the type is left out of the VMODL definitions.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when a request parameter is invalid.
 */
@VmodlOmit
public class ClonePrepInvalidParamFault extends ClonePrepFault {

   public ClonePrepInvalidParamFault() {
      super();
   }

   public ClonePrepInvalidParamFault(final String msg) {
      super(msg);
   }

   public ClonePrepInvalidParamFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
