/*
 * ClonePrepFault subtype for unexpected errors; each constructor forwards its message and cause to
 * the matching superclass constructor.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
public class UnexpectedFault extends ClonePrepFault {

   public UnexpectedFault() {
      super();
   }

   public UnexpectedFault(final String msg) {
      super(msg);
   }

   public UnexpectedFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
