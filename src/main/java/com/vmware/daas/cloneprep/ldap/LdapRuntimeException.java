/*
 * Unchecked LDAP failure, for errors that are not declared with LdapException; it carries a
 * message, a cause or both.
 */
package com.vmware.daas.cloneprep.ldap;

public class LdapRuntimeException extends RuntimeException {

    public LdapRuntimeException(Throwable cause) {
        super(cause);
    }

    public LdapRuntimeException(String message) {
        super(message);
    }

    public LdapRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Always carries the fixed message "not yet implemented".
     */
    public static class LdapNotYetImplementedException extends LdapRuntimeException {
        public LdapNotYetImplementedException() {
            super("not yet implemented");
        }
    }
}
