package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOmit;

/**
 * An exception thrown when a requested entity does not exist.
 */
@VmodlOmit
public class EntityNotFound extends ClonePrepFault {

   /**
    * The constructors only forward to ClonePrepFault. This class adds no state of its own.
    */
   public EntityNotFound() {
      super();
   }

   public EntityNotFound(final String msg) {
      super(msg);
   }

   public EntityNotFound(final String msg, final Throwable cause) {
      super(msg, cause);
   }
}
