/*
 * Supplies the UnboundID-backed contexts to the generic context manager through one shared
 * instance. Each of the two factory hooks builds a UbidLdapConnectionContext, differing only in
 * whether the context gets a single-connection pool or a normal pool.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.vmware.daas.cloneprep.ldap.LdapConnectionContext;
import com.vmware.daas.cloneprep.ldap.LdapConnectionContextManager;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;

public class UbidLdapConnectionContextManager extends LdapConnectionContextManager {
   /**
    * Created eagerly when the class loads, so getInstance() always returns this same manager.
    */
   private static final UbidLdapConnectionContextManager INSTANCE = new UbidLdapConnectionContextManager();

   static LdapConnectionContextManager getInstance() {
      return INSTANCE;
   }

   @Override
   protected LdapConnectionContext createLdapContext(String contextId, LdapConnectionSpec connSpec)
      throws LdapException {
      return new UbidLdapConnectionContext(contextId, connSpec, false);
   }

   @Override
   protected LdapConnectionContext createSingleLdapConnectionContext(String contextId,
      LdapConnectionSpec connSpec) throws LdapException {
      // Still a pooled context, but its pool is limited to a single connection.
      return new UbidLdapConnectionContext(contextId, connSpec, true);
   }
}
