/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error UnableToAllocateResource,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class UnableToAllocateResource extends Error {

   public UnableToAllocateResource() {
   }

   public UnableToAllocateResource(String message) {
      super(message);
   }
}
