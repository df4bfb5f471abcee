/*
 * Turns UnboundID LDAPException details into one readable message and maps the exception to the
 * most specific LdapException subtype, keeping the original exception as the cause.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.vmware.daas.cloneprep.ldap.LdapException;

import java.io.IOException;

import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.exception.ExceptionUtils;

class UbidExceptionUtil {


    static String getDetailedMessage(LDAPException e) {
        ResultCode resultCode = e.getResultCode();
        String errorMessage = e.getDiagnosticMessage();
        String detailedMessage = "resultCode=" + resultCode + ", errorMessage=" + errorMessage;
        return detailedMessage;
    }

    static String getDetailedMessage(String message, LDAPException e) {
        // Puts the caller's context text first, then the result code and the server's diagnostic
        // message.
        String detailedMessage = message + ", " + getDetailedMessage(e);
        return detailedMessage;
    }

    static LdapException toLdapException(String message, LDAPException e) {
        String detailedMessage = getDetailedMessage(message, e);
        // The root cause is the deepest throwable in the cause chain, while the direct cause is
        // only one level down.
        Throwable rootCause = ExceptionUtils.getRootCause(e);
        Throwable cause = e.getCause();

        // The order of checks matters: an I/O root cause wins over every result code, so even an
        // INVALID_CREDENTIALS failure with an IOException at its root becomes a connection
        // exception.
        if (rootCause instanceof IOException) {
            return new LdapException.LdapConnectionException(detailedMessage, e);
        } else if (e.getResultCode() == ResultCode.INVALID_CREDENTIALS) {
            return new LdapException.LdapAuthException(detailedMessage, e);
        } else if(e.getResultCode() == ResultCode.CONSTRAINT_VIOLATION) {
            return new LdapException.LdapConstraintViolationException(detailedMessage, e);
        } else if(e.getResultCode() == ResultCode.INSUFFICIENT_ACCESS_RIGHTS) {
            return new LdapException.LdapInsufficientAccessRightsException(detailedMessage, e);
        }else if (cause instanceof LoginException) {
            // A login failure caused by an I/O error is treated as a connection problem
            if(cause.getCause() instanceof IOException){
                return new LdapException.LdapConnectionException(detailedMessage, e);
            }else {
                return new LdapException.LdapAuthException(detailedMessage, e);
            }
        } else {
            // Anything unmatched falls back to the base type with the same detailed message.
            return new LdapException(detailedMessage, e);
        }
    }


}
