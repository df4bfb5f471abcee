/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error NotAllowedInCurrentState,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class NotAllowedInCurrentState extends Error {

   public NotAllowedInCurrentState() {
   }

   public NotAllowedInCurrentState(String message) {
      super(message);
   }
}
