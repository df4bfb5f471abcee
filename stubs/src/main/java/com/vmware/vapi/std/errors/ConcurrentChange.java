/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error ConcurrentChange,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class ConcurrentChange extends Error {

   public ConcurrentChange() {
   }

   public ConcurrentChange(String message) {
      super(message);
   }
}
