/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error ResourceInaccessible,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class ResourceInaccessible extends Error {

   public ResourceInaccessible() {
   }

   public ResourceInaccessible(String message) {
      super(message);
   }
}
