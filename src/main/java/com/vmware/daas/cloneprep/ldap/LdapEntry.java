package com.vmware.daas.cloneprep.ldap;

/**
 * Base for request types that address one directory entry by its DN.
 */
public abstract class LdapEntry {

    /**
     * The entry DN, (Distinguished Name: unique hierarchical within the directory).
     */
    private final String dn;

    protected LdapEntry(String dn) {
        this.dn = dn;
    }

    public String getDn() {
        return dn;
    }

    /**
     * Placeholder; always returns {@code "TODO"}.
     */
    public String getParentDn() {
        return "TODO";
    }
}
