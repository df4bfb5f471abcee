/*
 * Collects a list of UnboundID Modification objects for one DN, which
 * UbidLdapConnection.modifyEntry then sends as a single modify request. Only whole-attribute
 * replace and delete are supported; the add and per-value methods throw
 * LdapNotYetImplementedException instead of queuing anything.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.vmware.daas.cloneprep.ldap.AttributeDef;
import com.vmware.daas.cloneprep.ldap.LdapModifyEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapRuntimeException;

import java.util.ArrayList;
import java.util.List;

public class UbidModifyEntryRequest extends LdapModifyEntryRequest {
   /**
    * Modifications are kept in the order they were requested and sent to the server in that same
    * order.
    */
   private final List<Modification> modifications;

   protected UbidModifyEntryRequest(String dn) {
      super(dn);
      modifications = new ArrayList<>();
   }

   @Override
   public void replaceAttribute(AttributeDef attrDef, String... values) {
      // REPLACE sets the attribute to exactly these values; under LDAP rules, an empty values
      // array removes the attribute.
      Modification mod = new Modification(ModificationType.REPLACE, attrDef.getAttributeName(),
         values);
      this.modifications.add(mod);
   }

   @Override
   public void replaceAttribute(AttributeDef attrDef, byte[]... values) {
      Modification mod = new Modification(ModificationType.REPLACE, attrDef.getAttributeName(),
         values);
      this.modifications.add(mod);
   }

   @Override
   public void addAttribute(AttributeDef attrDef, String... values) {
      // Throws without changing the modification list, so any replace or delete already queued
      // stays valid.
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   @Override
   public void addAttribute(AttributeDef attrDef, byte[]... values) {
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   @Override
   public void deleteAttribute(AttributeDef attrDef) {
      // A DELETE that lists no values removes every value of the attribute.
      Modification mod = new Modification(ModificationType.DELETE, attrDef.getAttributeName());
      this.modifications.add(mod);
   }

   @Override
   public void addAttributeValues(AttributeDef attrDef, String... values) {
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   @Override
   public void addAttributeValues(AttributeDef attrDef, byte[]... values) {
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   @Override
   public void deleteAttributeValues(AttributeDef attrDef, String... values) {
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   @Override
   public void deleteAttributeValues(AttributeDef attrDef, byte[]... values) {
      throw new LdapRuntimeException.LdapNotYetImplementedException();
   }

   /**
    * Returns the live list, not a copy, so anything added to it later is also sent.
    */
   List<Modification> getModifications() {
      return modifications;
   }
}
