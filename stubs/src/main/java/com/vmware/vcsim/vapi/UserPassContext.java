/*
 * Part of the in-memory vAPI stand-in (no vendor counterpart): the user/password security
 * context made by SecurityContextFactory.createUserPassSecurityContext and checked by
 * Session.create.
 */
package com.vmware.vcsim.vapi;

import com.vmware.vapi.core.ExecutionContext;

public class UserPassContext implements ExecutionContext.SecurityContext {

   private final String user;
   private final char[] password;

   public UserPassContext(String user, char[] password) {
      this.user = user;
      this.password = password == null ? null : password.clone();
   }

   public String getUser() {
      return user;
   }

   public char[] getPassword() {
      return password == null ? null : password.clone();
   }
}
