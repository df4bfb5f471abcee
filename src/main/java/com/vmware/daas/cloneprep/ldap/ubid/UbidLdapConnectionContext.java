/*
 * Holds the UnboundID connection pool for one connection context, building either a
 * single-connection pool or a normal pool against the servers the base context resolved from
 * connSpec. The pool lasts as long as the context: destroy() closes it, and getConnectionPool()
 * refuses to hand it out once the context is marked defunct.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;

class UbidLdapConnectionContext extends LdapConnectionContext {
   private final LDAPConnectionPool connPool;

   UbidLdapConnectionContext(String contextId, LdapConnectionSpec connSpec, boolean singleConnection)
      throws LdapException {
      super(contextId, connSpec);
      // Both branches pass this.connSpec and ldapServers, which the superclass constructor sets,
      // so the pool can only be built after super() has run.
      if (singleConnection) {
         connPool = UbidConnectionPool.createSingleConnectionPool(contextId, this.connSpec, ldapServers);
      } else {
         connPool = UbidConnectionPool.createConnectionPool(contextId, this.connSpec, ldapServers);
      }
   }

   @Override
   public String toString() {
      // The pool's statistics are included so that logging the context shows how heavily it is
      // used.
      return super.toString() + " " + connPool.toString() + " "
         + connPool.getConnectionPoolStatistics().toString();
   }

   @Override
   protected void destroy() {
      connPool.close();
   }

   LDAPConnectionPool getConnectionPool()
      throws LdapException {
      // Once the context is defunct, callers get an exception instead of a pool that may already
      // be closed.
      if (defunct) {
         throw new LdapException.LdapConnectionException("LdapConnectionContext " + contextId + " had been defunct", null);
      }
      return connPool;
   }
}
