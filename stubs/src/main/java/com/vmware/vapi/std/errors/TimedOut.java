/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error TimedOut,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class TimedOut extends Error {

   public TimedOut() {
   }

   public TimedOut(String message) {
      super(message);
   }
}
