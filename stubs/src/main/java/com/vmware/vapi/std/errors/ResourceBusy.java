/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error ResourceBusy,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class ResourceBusy extends Error {

   public ResourceBusy() {
   }

   public ResourceBusy(String message) {
      super(message);
   }
}
