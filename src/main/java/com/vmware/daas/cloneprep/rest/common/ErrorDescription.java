package com.vmware.daas.cloneprep.rest.common;

/**
 * The JSON body of an error response: what failed and why.
 */
public class ErrorDescription {
   /** Simple class name of the fault, e.g. ClonePrepInvalidParamFault. */
   public String errorType;

   /** Message of the fault. */
   public String message;

   /** Message of the fault's root cause, if it has one. */
   public String cause;

   public ErrorDescription(Throwable t) {
      this.errorType = t.getClass().getSimpleName();
      this.message = t.getMessage();
      Throwable root = t;
      // Walks to the innermost cause. The self-reference check stops at a throwable that names
      // itself as its cause.
      while (root.getCause() != null && root.getCause() != root) {
         root = root.getCause();
      }
      // cause stays null when nothing is chained, e.g. for a fault thrown directly.
      if (root != t) {
         this.cause = root.getClass().getSimpleName() + ": " + root.getMessage();
      }
   }
}
