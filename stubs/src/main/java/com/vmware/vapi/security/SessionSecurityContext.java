/*
 * Stand-in for the vSphere Automation SDK (vAPI) session security context, written from
 * the project's callers: wraps the session id returned by Session.create().
 */
package com.vmware.vapi.security;

import com.vmware.vapi.core.ExecutionContext;

public class SessionSecurityContext implements ExecutionContext.SecurityContext {

   private final char[] sessionId;

   public SessionSecurityContext(char[] sessionId) {
      this.sessionId = sessionId == null ? null : sessionId.clone();
   }

   public char[] getSessionId() {
      return sessionId == null ? null : sessionId.clone();
   }
}
