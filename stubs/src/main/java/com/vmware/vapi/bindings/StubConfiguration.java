/*
 * Stand-in for the vSphere Automation SDK (vAPI) stub configuration, written from the
 * project's callers. Holds the security context; the in-memory services read it on
 * every call, so a context set after the stub was created takes effect.
 */
package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

public class StubConfiguration {

   private volatile ExecutionContext.SecurityContext securityContext;

   public StubConfiguration(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }

   public ExecutionContext.SecurityContext getSecurityContext() {
      return securityContext;
   }

   public void setSecurityContext(ExecutionContext.SecurityContext securityContext) {
      this.securityContext = securityContext;
   }
}
