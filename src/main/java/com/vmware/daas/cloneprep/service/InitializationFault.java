/*
 * ClonePrepFault subtype thrown by InventoryService.initialize; each constructor passes its
 * message and cause unchanged to the superclass constructor with matching arguments.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
public class InitializationFault extends ClonePrepFault {

   public InitializationFault() {
      super();
   }

   public InitializationFault(final String msg) {
      super(msg);
   }

   public InitializationFault(final String msg, final Throwable reason) {
      super(msg, reason);
   }
}
