/*
 * Maps symbolic attribute constants to the LDAP attribute names sent to the directory, and records
 * which attributes hold binary values so raw names can be checked later. Each constant's
 * constructor resolves its attribute name, falling back to the constant's own name, and adds
 * binary constants to a shared lowercase set that isBinary(String) reads.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.HashSet;
import java.util.Set;

public enum AttributeDef {

    
    
    accountDisabled("accountDisabled"),

    description("description"),


    name("name"),
    objectClass("objectClass"),

    objectGUID("objectGUID", true),
    objectSid("objectSid", true),



    sAMAccountName("sAMAccountName"),
    unicodePwd("unicodePwd", true),
    userAccountControl("userAccountControl"),

    cn("cn"),

    
    siteObject("siteObject"),

    
    member("member"),


    encryption("msDS-SupportedEncryptionTypes");

    String attributeName;


    private final boolean isBinary;


    /**
     * Holds the binary set. An enum constructor may not touch the enum's own non-constant static
     * fields, so the set lives in a nested class that is initialised the first time a constructor
     * uses it.
     */
    private static class BinaryAttrs {
        static Set<String> binaryAttrs = new HashSet<String>();
    }


    AttributeDef(String attributeName) {
        this(attributeName, false);
    }


    AttributeDef(boolean isBinary) {
        this(null, isBinary);
    }


    AttributeDef(String attributeName, boolean isBinary) {
        if (attributeName != null) {
            this.attributeName = attributeName;
        } else {
            this.attributeName = this.name();
        }
        this.isBinary = isBinary;

        if (this.isBinary) {
            // Stores the lowercased constant name, not attributeName; for objectSid both are
            // "objectSid", so isBinary("OBJECTSID") looks up "objectsid" and finds it.
            BinaryAttrs.binaryAttrs.add(this.name().toLowerCase());
        }
    }


    /**
     * Looks up by constant name, so "encryption" resolves but "msDS-SupportedEncryptionTypes"
     * throws IllegalArgumentException.
     */
    public static AttributeDef fromString(String string) {
        return AttributeDef.valueOf(string);
    }


    public static boolean isBinary(String attrName) {
        return BinaryAttrs.binaryAttrs.contains(attrName.toLowerCase());
    }


    public String getAttributeName() {
        return this.attributeName;
    }


    public static String[] getAttributeNames(AttributeDef ... attrNames) {
        String[] strAttrNames = new String[attrNames.length];
        for (int i = 0; i < attrNames.length; i++) {
            if (attrNames[i].attributeName != null) {
                strAttrNames[i] = attrNames[i].attributeName;
            } else {
                strAttrNames[i] = attrNames[i].name();
            }
        }
        return strAttrNames;
    }

}
