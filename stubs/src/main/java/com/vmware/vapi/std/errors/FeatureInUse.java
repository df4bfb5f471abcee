/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error FeatureInUse,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class FeatureInUse extends Error {

   public FeatureInUse() {
   }

   public FeatureInUse(String message) {
      super(message);
   }
}
