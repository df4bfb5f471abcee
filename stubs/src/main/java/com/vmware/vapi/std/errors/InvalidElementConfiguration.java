/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error InvalidElementConfiguration,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class InvalidElementConfiguration extends Error {

   public InvalidElementConfiguration() {
   }

   public InvalidElementConfiguration(String message) {
      super(message);
   }
}
