/*
 * Defines the checked LDAP exception and its subtypes, each of which adds a fixed prefix to its
 * message to mark the kind of failure. A factory method turns a login failure into either a
 * connection or an authentication exception based on its cause.
 */
package com.vmware.daas.cloneprep.ldap;

import java.io.IOException;

import javax.security.auth.login.LoginException;

public class LdapException extends Exception {

    public LdapException(Throwable cause) {
        super(cause);
    }

    public LdapException(String message) {
        super(message);
    }

    public LdapException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Classifies by the login failure's cause: an IOException cause gives LdapConnectionException,
     * any other cause or none gives LdapAuthException; in both the login failure itself is kept as
     * the cause.
     */
    public static LdapException toLdapException(String message, LoginException loginException) {
        Throwable cause = loginException.getCause();
        if (cause instanceof IOException) {
            return new LdapConnectionException(message, loginException);
        } else {
            return new LdapAuthException(message, loginException);
        }
    }

    public static class DnsException extends LdapException {
        public DnsException(Throwable cause) {
            // Builds an exception with a null message and only the given cause.
            super(null,cause);
        }

        public DnsException(String message) {
            this(message, null);
        }

        public DnsException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class LdapEntryNotFoundException extends LdapException {
        public LdapEntryNotFoundException(String entryDn) {
            // The cast to Throwable picks the (String, Throwable) constructor instead of the
            // (String, String) one.
            this(entryDn, (Throwable) null);
        }

        public LdapEntryNotFoundException(String baseDn, String entryKey) {
            // Joins base DN and key with a colon, e.g. "ou=pcs" and "host1" give "entry not found:
            // ou=pcs:host1".
            this(baseDn + ":" + entryKey, (Throwable) null);
        }

        public LdapEntryNotFoundException(String entryDn, Throwable cause) {
            super("entry not found: " + entryDn, cause);
        }
    }

    public static class LdapTooManyEntriesFoundException extends LdapException {
        public LdapTooManyEntriesFoundException(String baseDn, String entryKey) {
            // Gets no fixed prefix; the message is just base DN and key joined by a colon.
            super(baseDn + ":" + entryKey, (Throwable) null);
        }
    }

    public static class LdapEntryAlreadyExistsException extends LdapException {
        public LdapEntryAlreadyExistsException(String entryDn, String message, Throwable cause) {
            super("entry already exists: " + entryDn + " (" + message + ")", cause);
        }
    }

    public static class LdapAuthException extends LdapException {
        public LdapAuthException(String message, Throwable cause) {
            super("unable to authenticate: " + message, cause);
        }
    }

    public static class LdapConnectionException extends LdapException {
        public LdapConnectionException(String message, Throwable cause) {
            super("unable to contact peer: " + message, cause);
        }
    }

    public static class LdapConstraintViolationException extends LdapException {
        public LdapConstraintViolationException(String message, Throwable cause) {
            super("constraint violation: " + message, cause);
        }
    }

    public static class LdapInsufficientAccessRightsException extends LdapException {
        public LdapInsufficientAccessRightsException(String message, Throwable cause) {
            super("Insufficient Access rights: " + message, cause);
        }
    }

    /**
     * Passes its message through the parent constructor, so both prefixes appear, e.g.
     * "Insufficient Access rights: Insufficient rights to move account: " followed by the message.
     */
    public static class LdapCannotMoveMachineAccountException extends LdapInsufficientAccessRightsException {
        public LdapCannotMoveMachineAccountException(String message, Throwable cause) {
            super("Insufficient rights to move account: " + message, cause);
        }
    }
}
