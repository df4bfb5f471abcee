/*
 * Stores one LDAP entry's attributes keyed by name, each as string or binary values, and renders
 * them as a dn line followed by one "name: value" line per value, with binary values shown as hex.
 */
package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.common.util.ByteUtil;

import java.util.HashMap;
import java.util.Map;

public class LdapSearchResultEntry extends LdapEntry {
   /**
    * Keys are case-sensitive as given; HashMap order means toString lists attributes in no fixed
    * order.
    */
   private final Map<String, LdapAttributeValue> attributes = new HashMap<>();

   public LdapSearchResultEntry(String dn) {
      super(dn);
   }

   /**
    * Adding a name again replaces its earlier value, even across the string and binary overloads.
    */
   public void addAttribute(String attrName, String... values) {
      attributes.put(attrName, new LdapAttributeValue.StringValue(values));
   }
   
   public void addAttribute(String attrName, byte[]... values) {
      attributes.put(attrName, new LdapAttributeValue.BinaryValue(values));
   }

   /**
    * Looks up attrDef.name() exactly, so it returns null when that name was never added or differs
    * in case.
    */
   public LdapAttributeValue getAttribute(AttributeDef attrDef) {
      return attributes.get(attrDef.name());
   }

   public Map<String, LdapAttributeValue> getAttributes() {
      return attributes;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();

      builder.append("dn: " + getDn() + "\n");

      for (Map.Entry<String,LdapAttributeValue> attr : attributes.entrySet()) {
         String attrName = attr.getKey();
         LdapAttributeValue value = attr.getValue();

         if (value instanceof LdapAttributeValue.StringValue) {
            for (String v : value.getValues()) {
               builder.append(attrName + ": " + v + "\n");
            }
         } else {
            for (byte[] v : value.getBinaryValues()) {
               builder.append(attrName + ": " + ByteUtil.byteArrayToHexString(v) + "\n");
            }
         }
      }

      return builder.toString();
   }
}
