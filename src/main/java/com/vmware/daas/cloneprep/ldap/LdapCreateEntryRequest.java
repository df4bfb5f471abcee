/*
 * Base for a request that builds a new entry under a DN by adding string or binary attribute
 * values.
 */
package com.vmware.daas.cloneprep.ldap;

public abstract class LdapCreateEntryRequest extends LdapEntry {

    protected LdapCreateEntryRequest(String dn) {
        super(dn);
    }

    public abstract void addAttribute(AttributeDef attribute, String... values);

    public abstract void addAttribute(AttributeDef attribute, byte[]... values);
}
