/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error Unsupported,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class Unsupported extends Error {

   public Unsupported() {
   }

   public Unsupported(String message) {
      super(message);
   }
}
