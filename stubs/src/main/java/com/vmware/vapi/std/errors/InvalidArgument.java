/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error InvalidArgument,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class InvalidArgument extends Error {

   public InvalidArgument() {
   }

   public InvalidArgument(String message) {
      super(message);
   }
}
