/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error AlreadyInDesiredState,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class AlreadyInDesiredState extends Error {

   public AlreadyInDesiredState() {
   }

   public AlreadyInDesiredState(String message) {
      super(message);
   }
}
