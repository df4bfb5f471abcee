/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error ResourceInUse,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class ResourceInUse extends Error {

   public ResourceInUse() {
   }

   public ResourceInUse(String message) {
      super(message);
   }
}
