/*
 * Supplies one fixed password to a JAAS login each time it asks through a PasswordCallback.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the password prompt of a JAAS login module with a given password.
 */
public class PasswordCallbackHandler implements CallbackHandler {
   /**
    * Must not be null, because handle calls toCharArray on it; each callback gets its own new char
    * array.
    */
   private final String password;

   public PasswordCallbackHandler(String password) {
      this.password = password;
   }

   @Override
   public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
      // Any callback that is not a PasswordCallback stops handling with
      // UnsupportedCallbackException, even if earlier callbacks in the array were already filled.
      for (Callback callback : callbacks) {
         if (callback instanceof PasswordCallback) {
            ((PasswordCallback) callback).setPassword(this.password.toCharArray());
         } else {
            throw new UnsupportedCallbackException(callback);
         }
      }
   }
}
