/*
 * Describes how to reach a domain's LDAP servers. It keeps the connection spec, with its
 * credentials and connection type, and builds the server list once in the constructor. The servers
 * come either from a DNS domain-controller lookup for the spec's domain and site or from host
 * strings given in the spec. A defunct flag can be set and read only by package code. Subclasses
 * supply destroy() and are built through the nested factory interface.
 */
package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.dns.DnsLookup;
import com.vmware.daas.cloneprep.ldap.dns.DnsSrvRecord;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class LdapConnectionContext {

  private static final Logger logger = Logger.getLogger(LdapConnectionContext.class);

  private static final int DEFAULT_LDAP_PORT = 389;


  protected final String contextId;
  protected final LdapConnectionSpec connSpec;

  protected boolean defunct;

  protected final List<LdapServer> ldapServers;


  protected abstract void destroy();


  /**
   * connSpec must be assigned before the lookup because both server builders read it. After this
   * the list is final and fixed.
   */
  protected LdapConnectionContext(String contextId, LdapConnectionSpec connSpec) throws LdapException {
    this.contextId = contextId;
    this.connSpec = connSpec;


    if (this.connSpec.useDefaultDomainControllers()) {
      logger.debug("Looking up domain controllers by DNS");
      this.ldapServers = getLdapServersByDnsLookup();
    } else {
      logger.debug("Using provided domain controllers");
      this.ldapServers = getLdapServersByAddreses(this.connSpec.getDomainControllers());
    }
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("contextId=" + this.contextId);
    sb.append(", defunct=" + this.defunct);
    sb.append(", ldapServers=");
    for (LdapServer server : this.ldapServers) {
      sb.append("(");
      sb.append(server.toString() + " ");
      sb.append(")");
    }
    return sb.toString();
  }

  public String getContextId() {
    return this.contextId;
  }


  public LdapConnectionSpec getConnectionSpec() {
    return this.connSpec;
  }


  void markDefunct() {

    this.defunct = true;
  }

  boolean isDefunct() {

    return this.defunct;
  }

  public boolean isSasl() {

    return this.connSpec.isSasl();
  }


  public LdapConnectionSpec.ConnectionType getConnectionType() {
    return this.connSpec.getConnectionType();
  }


  public String getBindPrincipal() {
    return this.connSpec.getBindPrincipal();
  }


  public String getPassword() {
    return this.connSpec.getPassword();
  }


  /**
   * Returns the internal list itself, so any change a caller makes is seen by this context.
   */
  public List<LdapServer> getLdapServers() {
    return this.ldapServers;
  }


  private List<LdapServer> getLdapServersByDnsLookup() throws LdapException.DnsException {
    List<LdapServer> ldapServers = new ArrayList<LdapServer>();



    // The configured provider URL string goes to the DNS lookup together with the domain FQDN and
    // site. Each SRV record returned becomes one server in the same order, and no records gives an
    // empty list.
    String dnsProviderUrls = (String) ConfigManager.getProperty(NamedConfigKey.AD_DNS_PROVIDER_URL);

    List<DnsSrvRecord> records = DnsLookup.getInstance().lookupDomainControllers(
        this.connSpec.getDomainFqdn(), this.connSpec.getSite(), dnsProviderUrls);
    for (DnsSrvRecord record : records) {
      LdapServer server = new LdapServer(record.getAddress(), record.getPort());
      ldapServers.add(server);
    }
    return ldapServers;
  }


  private List<LdapServer> getLdapServersByAddreses(String[] addresses) throws LdapException.DnsException {
    List<LdapServer> ldapServers = new ArrayList<LdapServer>();
    for (String address : addresses) {

      // Splits at the last colon: "dc1:636" gives host dc1 and port 636, and "dc1" gives port 389.
      // A non-numeric or empty port, as in "dc1:", makes Integer.valueOf throw
      // NumberFormatException.
      int lastColonAt = address.lastIndexOf(':');

      String host;
      int port;
      if (lastColonAt == -1) {
        host = address;
        port = LdapConnectionContext.DEFAULT_LDAP_PORT;
      } else {
        host = address.substring(0, lastColonAt);
        port = Integer.valueOf(address.substring(lastColonAt + 1));
      }
      LdapServer server = new LdapServer(host, port);
      ldapServers.add(server);
    }
    return ldapServers;
  }

  public interface LdapConnectionContextFactory {

    String getName();


    LdapConnectionContext createLdapContext(String contextId, LdapConnectionSpec connSpec)
        throws LdapException;
  }
}
