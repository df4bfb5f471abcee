package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when an AD entry is not found.
 */
@VmodlOmit
public class AdEntryNotFoundFault extends AdFault {

   public AdEntryNotFoundFault() {
      super();
   }

   public AdEntryNotFoundFault(final String msg) {
      super(msg);
   }

   public AdEntryNotFoundFault(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
