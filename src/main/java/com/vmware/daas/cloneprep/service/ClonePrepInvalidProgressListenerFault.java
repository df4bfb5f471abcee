/*
 * Checked ClonePrepFault for an invalid progress listener on a request. Its three constructors
 * pass message and cause to the base unchanged, and the type is left out of the VMODL definitions.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when the request progress listener is invalid.
 */
@VmodlOmit
public class ClonePrepInvalidProgressListenerFault extends ClonePrepFault {

   public ClonePrepInvalidProgressListenerFault() {
      super();
   }

   public ClonePrepInvalidProgressListenerFault(final String msg) {
      super(msg);
   }

   public ClonePrepInvalidProgressListenerFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
