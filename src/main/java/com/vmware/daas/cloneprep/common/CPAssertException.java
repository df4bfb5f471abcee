/*
 * Unchecked exception that the Assert helpers throw when a check fails; its constructors pass the
 * message and cause to the parent.
 */
package com.vmware.daas.cloneprep.common;

public class CPAssertException extends CPRuntimeException {

   private static final long serialVersionUID = 2669957874380638481L;

   public CPAssertException() {
      super();
   }

   public CPAssertException(String message) {
      super(message);
   }

   public CPAssertException(String message, Throwable cause) {
      super(message, cause);
   }

}
