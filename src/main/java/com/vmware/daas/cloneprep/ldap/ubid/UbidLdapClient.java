/*
 * Implements LdapClient on UnboundID. Context lookups go to the UbidLdapConnectionContextManager
 * singleton. getConnection hands out a connection from the context's pool or returns its single
 * connection. createConnection opens a fresh connection to the first listed server, choosing a
 * simple or a GSSAPI bind from the context's SASL flag. Entry requests are built as the Ubid
 * request types.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.vmware.daas.cloneprep.ldap.LdapClient;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapCreateEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapModifyEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapServer;

public class UbidLdapClient implements LdapClient {

    @Override
    public LdapConnectionContext getLdapContext(String domainFqdn, String bindPrincipal, String password,
            LdapConnectionSpec.ConnectionType connType) throws LdapException {
        return UbidLdapConnectionContextManager.getInstance().getLdapContext(domainFqdn, bindPrincipal, password, connType);
    }

    @Override
    public LdapConnectionContext getLdapContext(String domainFqdn, String[] domainControllers,
            String site, String bindPrincipal, String password, LdapConnectionSpec.ConnectionType connType) throws LdapException {
        return UbidLdapConnectionContextManager.getInstance().getLdapContext(domainFqdn, domainControllers, site, bindPrincipal,
                password, connType);
    }

    @Override
    public LdapConnection getConnection(LdapConnectionContext ldapContext) throws LdapException {
        // The result depends on the concrete context type, so only contexts made by this package
        // are accepted.
        LDAPConnection connection;
        if (ldapContext instanceof UbidLdapConnectionContext) {
            LDAPConnectionPool connPool = ((UbidLdapConnectionContext) ldapContext).getConnectionPool();
            try {
                connection = connPool.getConnection();
            } catch (LDAPException e) {
                throw UbidExceptionUtil.toLdapException("unable to get connection", e);
            }
            // The pool-backed wrapper gets the pool as well as the connection; the
            // single-connection case below gets only the connection.
            return new UbidLdapConnection(connection, connPool);
        } else if (ldapContext instanceof UbidLdapSingleConnectionContext) {
            // Returns the context's existing connection rather than opening a new one.
            connection = ((UbidLdapSingleConnectionContext) ldapContext).getConnection();
            return new UbidLdapConnection(connection);
        } else {

            // Any other context type, including contexts from other LdapClient implementations, is
            // rejected.
            throw new LdapException("Unknown Ldap connection context type " + ldapContext.getClass().getSimpleName());
        }
    }

    @Override
    public LdapConnection createConnection(LdapConnectionContext ldapContext) throws LdapException {
    	// Always opens a new connection outside any pool or failover set.
    	if(ldapContext.isSasl())
    		return createSaslConnection(ldapContext);
    	return createSimpleConnection(ldapContext);
    }
   


	private LdapConnection createSimpleConnection(
			LdapConnectionContext ldapContext) throws LdapException {
		LDAPConnection connection = null;
        try {
        	// Only the first server is used; on an empty list, get(0) throws
        	// IndexOutOfBoundsException, not LdapException.
        	LdapServer ldapServer = ldapContext.getLdapServers().get(0);
        	// This constructor connects and performs a simple bind in one step with default
        	// connection options, so the configured timeouts and referral setting are not applied.
        	connection = new LDAPConnection(ldapServer.getHostName(),
					ldapServer.getPort(), ldapContext.getBindPrincipal(),
					ldapContext.getPassword());
        } catch (LDAPException e) {
	         throw UbidExceptionUtil.toLdapException("unable to get connection", e);
	    }
		return new UbidLdapConnection(connection);
	}


	private LdapConnection createSaslConnection(
			LdapConnectionContext ldapContext) throws LdapException {
		LDAPConnection connection = null;
        try {
			LdapServer ldapServer = ldapContext.getLdapServers().get(0);
			// Building the GSSAPI request can itself fail with LDAPException and is reported with
			// the same message.
			GSSAPIBindRequest bindRequest = UbidUtil.createGSSAPIBindRequest(ldapContext.getBindPrincipal(), ldapContext.getPassword());
			// Connects unauthenticated first, and the GSSAPI bind is then sent as a separate step.
			connection = new LDAPConnection(ldapServer.getHostName(),
					ldapServer.getPort());
			connection.bind(bindRequest);
        } catch (LDAPException e) {
        	throw UbidExceptionUtil.toLdapException("unable to SASL authenticate", e);
        }
		return new UbidLdapConnection(connection);
	}

    @Override
    public LdapCreateEntryRequest getCreateEntryRequest(String dn) {
        // The returned request collects attributes as UnboundID Attribute objects.
        return new UbidCreateEntryRequest(dn);
    }

    @Override
    public LdapModifyEntryRequest getModifyEntryRequest(String dn) {
        // Modify requests likewise use the package's own request type.
        return new UbidModifyEntryRequest(dn);
    }

}
