/*
 * Entry point for directory access. It builds a connection context from a domain, credentials and
 * connection type, optionally pinned to given domain controllers and a site. It then hands out
 * connections from that context and request objects for a target entry DN.
 */
package com.vmware.daas.cloneprep.ldap;

public interface LdapClient {
  public LdapConnectionContext getLdapContext(
      String domainFqdn, String bindPrincipal, String password, LdapConnectionSpec.ConnectionType connType)
          throws LdapException;

  public LdapConnectionContext getLdapContext(String domainFqdn, String[] domainControllers, String site,
      String bindPrincipal, String password, LdapConnectionSpec.ConnectionType connType) throws LdapException;

  public LdapConnection getConnection(LdapConnectionContext ldapContext)
      throws LdapException;

  public LdapConnection createConnection(LdapConnectionContext ldapContext)
      throws LdapException;

  public LdapCreateEntryRequest getCreateEntryRequest(String entryDn);

  public LdapModifyEntryRequest getModifyEntryRequest(String entryDn);
}
