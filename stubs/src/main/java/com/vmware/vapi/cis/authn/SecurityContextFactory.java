/*
 * Stand-in for the vSphere Automation SDK (vAPI) security context factory, written from
 * the project's callers: builds the user/password context that Session.create checks.
 */
package com.vmware.vapi.cis.authn;

import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vcsim.vapi.UserPassContext;

public final class SecurityContextFactory {

   private SecurityContextFactory() {
   }

   public static ExecutionContext.SecurityContext createUserPassSecurityContext(String user, char[] password) {
      return new UserPassContext(user, password);
   }
}
