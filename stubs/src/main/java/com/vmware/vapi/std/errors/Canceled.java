/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error Canceled,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class Canceled extends Error {

   public Canceled() {
   }

   public Canceled(String message) {
      super(message);
   }
}
