/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error Unauthenticated,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class Unauthenticated extends Error {

   public Unauthenticated() {
   }

   public Unauthenticated(String message) {
      super(message);
   }
}
