/*
 * Stand-in for the vSphere Automation SDK (vAPI) standard error UnexpectedInput,
 * written from the project's callers (caught or tested with instanceof).
 */
package com.vmware.vapi.std.errors;

public class UnexpectedInput extends Error {

   public UnexpectedInput() {
   }

   public UnexpectedInput(String message) {
      super(message);
   }
}
