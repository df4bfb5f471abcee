/*
 * Wraps one dedicated UnboundID connection for a context rather than a pool, opening it in the
 * constructor against the servers the base context resolved and closing it in destroy().
 * getConnection() refuses to return the connection once the context has been marked defunct.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.LDAPConnection;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;

class UbidLdapSingleConnectionContext extends LdapConnectionContext {
   private final LDAPConnection connection;

   UbidLdapSingleConnectionContext(String contextId, LdapConnectionSpec connSpec)
      throws LdapException {
      super(contextId, connSpec);
      // Depends on ldapServers and this.connSpec, which the superclass constructor has already
      // set.
      connection = UbidConnectionPool.createSingleConnection(contextId, this.connSpec, ldapServers);
   }

   @Override
   public String toString() {
      return super.toString() + " " + connection.toString() + " "
         + connection.getConnectionStatistics().toString();
   }

   @Override
   protected void destroy() {
      connection.close();
   }

   LDAPConnection getConnection()
      throws LdapException {
      if (defunct) {
         throw new LdapException.LdapConnectionException("LdapConnectionContext " + contextId + " had been defunct", null);
      }
      // The same connection object is returned on every call; nothing here reconnects it or hands
      // out a separate copy.
      return connection;
   }
}
