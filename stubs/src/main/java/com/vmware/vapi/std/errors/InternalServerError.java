/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error InternalServerError,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class InternalServerError extends Error {

   public InternalServerError() {
   }

   public InternalServerError(String message) {
      super(message);
   }
}
