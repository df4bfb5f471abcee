/*
 * Stand-in for the vSphere Automation SDK (vAPI) execution context, written from the
 * project's callers: only its nested SecurityContext type is used.
 */
package com.vmware.vapi.core;

public final class ExecutionContext {

   private ExecutionContext() {
   }

   public interface SecurityContext {
   }
}
