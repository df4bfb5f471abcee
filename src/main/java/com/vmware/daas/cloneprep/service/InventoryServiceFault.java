/*
 * Exception for InventoryService operations; it extends Exception directly rather than
 * ClonePrepFault.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

@VmodlOmit
public class InventoryServiceFault extends Exception {

   public InventoryServiceFault() {
      super();
   }

   public InventoryServiceFault(final String msg) {
      super(msg);
   }

   /**
    * Copies the cause's message rather than its toString, so a null cause throws
    * NullPointerException here.
    */
   public InventoryServiceFault(final Throwable e) {
      super(e.getMessage(), e);
   }

   public InventoryServiceFault(final String msg, final Throwable e) {
      super(msg, e);
   }
}
