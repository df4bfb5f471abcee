/*
 * Defines what a directory connection offers: searches, entry reads and existence checks, and
 * creating, modifying, moving and deleting entries. The final search and searchBase overloads fill
 * in the all-attributes marker and pass the call to the abstract versions that subclasses
 * implement. Connections are AutoCloseable for try-with-resources, and discard() only sets a flag
 * that subclasses can read.
 */
package com.vmware.daas.cloneprep.ldap;

public abstract class LdapConnection implements AutoCloseable {


    public static final String SEARCH_BASE_ROOT = "";

    public static final String CONFIGURATION_NAMING_CONTEXT = "configurationNamingContext";


    /**
     * A null attribute list is the marker passed to mean "return every attribute".
     * RETURN_MINIMUM_ATTRS asks for objectClass alone.
     */
    public final static String[] RETURN_ALL_ATTRS = null;
    public final static String[] RETURN_MINIMUM_ATTRS = { AttributeDef.objectClass.name() };


    /**
     * Set by discard() and never reset in this class. It is protected so subclasses can act on it.
     */
    protected boolean markForDiscard = false;


    public final LdapSearchResult search(String base, LdapSearchFilter filter, Object ... filterArgs)
            throws LdapException {
        return this.search(base, LdapConnection.RETURN_ALL_ATTRS, filter, filterArgs);
    }


    public abstract LdapSearchResult search(String base, String[] attrs, LdapSearchFilter filter,
            Object ... filterArgs) throws LdapException;

    public final LdapSearchResult searchBase(String base, LdapSearchFilter filter, Object ... filterArgs)
            throws LdapException {
        return this.searchBase(base, LdapConnection.RETURN_ALL_ATTRS, filter, filterArgs);
    }

    public abstract LdapSearchResult searchByPagedControl(String base, String[] attrs, LdapSearchFilter filter,  int pageSize ,Object ... filterArgs)
            throws LdapException;

    public abstract LdapSearchResult searchBase(String base, String[] attrs, LdapSearchFilter filter,
            Object ... filterArgs) throws LdapException;

    public abstract void searchPaged(LdapSearchResultEntryVisitor visitor, String base, String[] attrs,
            LdapSearchFilter filter, Object ... filterArgs)
            throws LdapException;

    public abstract LdapSearchResultEntry getEntry(String dn) throws LdapException;


    public abstract boolean entryExists(String dn) throws LdapException;


    public abstract void ensureEntryExists(String dn) throws LdapException;

    public abstract void createEntry(LdapCreateEntryRequest createEntryRequest) throws LdapException;


    public abstract void deleteEntry(String dn) throws LdapException;

    public abstract void modifyEntry(LdapModifyEntryRequest modifyEntryRequest) throws LdapException;

    public abstract void moveEntry(String dn, String newSuperior) throws LdapException;

    public abstract String getConnectedAdController();

    public abstract String getConfigurationNameContext() throws LdapException;

    /**
     * Redeclared without a throws clause, so try-with-resources blocks on this type need not catch
     * a checked exception from close.
     */
    @Override
    public abstract void close();

    public void discard() {
        this.markForDiscard = true;
    }

}
