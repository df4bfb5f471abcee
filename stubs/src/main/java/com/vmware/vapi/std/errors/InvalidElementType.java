/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error InvalidElementType,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class InvalidElementType extends Error {

   public InvalidElementType() {
   }

   public InvalidElementType(String message) {
      super(message);
   }
}
