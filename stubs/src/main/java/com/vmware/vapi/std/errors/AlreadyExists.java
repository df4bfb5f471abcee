/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error AlreadyExists,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class AlreadyExists extends Error {

   public AlreadyExists() {
   }

   public AlreadyExists(String message) {
      super(message);
   }
}
