/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error InvalidRequest,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class InvalidRequest extends Error {

   public InvalidRequest() {
   }

   public InvalidRequest(String message) {
      super(message);
   }
}
