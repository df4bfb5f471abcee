/*
 * Callback that receives one search result entry per visit call.
 */
package com.vmware.daas.cloneprep.ldap;

public interface LdapSearchResultEntryVisitor {
   void visit(LdapSearchResultEntry entry);
}
