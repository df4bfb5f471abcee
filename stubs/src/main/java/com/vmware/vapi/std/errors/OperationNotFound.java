/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error OperationNotFound,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class OperationNotFound extends Error {

   public OperationNotFound() {
   }

   public OperationNotFound(String message) {
      super(message);
   }
}
