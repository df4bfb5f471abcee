/*
 * Base for a request that changes an existing entry by DN: declares operations on whole attributes
 * and on single values, each with string and byte-array overloads. Implementations decide how the
 * changes are recorded and applied.
 */
package com.vmware.daas.cloneprep.ldap;

public abstract class LdapModifyEntryRequest extends LdapEntry {

    protected LdapModifyEntryRequest(String dn) {
        super(dn);
    }

    public abstract void replaceAttribute(AttributeDef attribute, String... values);

    public abstract void replaceAttribute(AttributeDef attribute, byte[]... values);

    public abstract void addAttribute(AttributeDef attribute, String... values);

    public abstract void addAttribute(AttributeDef attribute, byte[]... values);

    /**
     * The only operation that takes no values; it names the whole attribute.
     */
    public abstract void deleteAttribute(AttributeDef attribute);

    public abstract void addAttributeValues(AttributeDef attribute, String... values);

    public abstract void addAttributeValues(AttributeDef attribute, byte[]... values);

    public abstract void deleteAttributeValues(AttributeDef attribute, String... values);

    public abstract void deleteAttributeValues(AttributeDef attribute, byte[]... values);
}
