/*
 * Runtime exception built only from a message, which goes unchanged to CPRuntimeException.
 */
package com.vmware.daas.cloneprep.common;

public class CPInternalErrorException extends CPRuntimeException {
   private static final long serialVersionUID = -281643085842049451L;
   
   public CPInternalErrorException(String message) {
      super(message);
   }
}
