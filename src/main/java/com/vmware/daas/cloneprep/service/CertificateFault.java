package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when a server certificate is not accepted.
 */
@VmodlOmit
public class CertificateFault extends ClonePrepFault {

   public CertificateFault() {
      super();
   }

   public CertificateFault(final String msg) {
      super(msg);
   }

   public CertificateFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
