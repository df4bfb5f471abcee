/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error ServiceUnavailable,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class ServiceUnavailable extends Error {

   public ServiceUnavailable() {
   }

   public ServiceUnavailable(String message) {
      super(message);
   }
}
