/*
 * Holds the settings one LDAP connection context is built from: domain, optional domain
 * controllers, bind credentials, connection type and site. Every field except the site is set once
 * in the constructor, and the Kerberos realm name is derived from the domain.
 */
package com.vmware.daas.cloneprep.ldap;

public class LdapConnectionSpec {
    public enum ConnectionType {
        SIMPLE,
        SASL
    }
    private final String domainFqdn;
    private final String[] domainControllers;
    /**
     * The only mutable field; the context manager sets it just before creating a context.
     */
    private String site;
    private final String bindPrincipal;
    private final String password;
    private final ConnectionType connectionType;

    public LdapConnectionSpec(final String domainFqdn,
                              final String[] domainControllers,
                              final String bindPrincipal,
                              final String password,
                              final ConnectionType connectionType) {
        this.domainFqdn = domainFqdn;
        this.domainControllers = domainControllers;
        this.bindPrincipal = bindPrincipal;
        this.password = password;
        this.connectionType = connectionType;
    }

    public String getDomainFqdn() {
        return domainFqdn;
    }

    public String[] getDomainControllers() {
        return domainControllers;
    }

    /**
     * Delegates so that null and empty DC arrays are judged the same way as in the context
     * manager's key building.
     */
    public boolean useDefaultDomainControllers() {
        return LdapConnectionContextManager.useDefaultDomainControllers(domainControllers);
    }

    public String getKerberosRealmName() {
        return domainFqdnToRealmName(domainFqdn);
    }

    /**
     * The realm is the uppercased domain, e.g. "corp.local" becomes "CORP.LOCAL"; a null domain
     * throws NullPointerException.
     */
    public static String domainFqdnToRealmName(String domainFqdn){
        return domainFqdn.toUpperCase();
    }

    public String getSite() {
        return site;
    }

    public String getBindPrincipal() {
        return bindPrincipal;
    }

    public String getPassword() {
        return password;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public boolean isSasl(){
        return connectionType == ConnectionType.SASL;
    }

    public void setSite(String site) {
        this.site = site;
    }
}
