/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error Unauthorized,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class Unauthorized extends Error {

   public Unauthorized() {
   }

   public Unauthorized(String message) {
      super(message);
   }
}
