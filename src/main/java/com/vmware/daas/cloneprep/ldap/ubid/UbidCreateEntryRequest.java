/*
 * Collects the attributes of a new LDAP entry as UnboundID Attribute objects, one per addAttribute
 * call and kept in call order, for package code to read through getAttributes.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.Attribute;
import com.vmware.daas.cloneprep.ldap.AttributeDef;
import com.vmware.daas.cloneprep.ldap.LdapCreateEntryRequest;

import java.util.ArrayList;
import java.util.Collection;

public class UbidCreateEntryRequest extends LdapCreateEntryRequest {

    /**
     * Two calls for the same AttributeDef add two separate Attribute objects; their values are not
     * merged.
     */
    private final Collection<Attribute> attributes = new ArrayList<>();

    protected UbidCreateEntryRequest(String dn) {
        super(dn);
    }

    @Override
    public void addAttribute(AttributeDef attrDef, String... values) {
        attributes.add(new Attribute(attrDef.getAttributeName(), values));
    }

    @Override
    public void addAttribute(AttributeDef attrDef, byte[]... values) {
        attributes.add(new Attribute(attrDef.getAttributeName(), values));
    }

    /**
     * Returns the live list itself, so later addAttribute calls show up in it.
     */
    Collection<Attribute> getAttributes() {
        return attributes;
    }

}
