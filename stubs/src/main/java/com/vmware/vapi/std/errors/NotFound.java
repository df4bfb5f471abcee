/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error NotFound,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class NotFound extends Error {

   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
