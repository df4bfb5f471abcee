/*
 * Stand-in for the vSphere Automation SDK (vAPI) base of the standard errors
 * (com.vmware.vapi.std.errors), written from the project's callers: unchecked, and every
 * error type extends it directly.
 */
package com.vmware.vapi.std.errors;

public class Error extends RuntimeException {

   public Error() {
   }

   public Error(String message) {
      super(message);
   }
}
