/*
 * Helper methods that link the UnboundID SDK to the project's LDAP types. One builds a Kerberos
 * GSSAPI bind request that requires an encrypted session and uses the supplied password instead of
 * a ticket cache. The other copies SDK attributes into an LdapSearchResultEntry, choosing byte
 * arrays or strings by asking AttributeDef whether the attribute name is binary, and choosing the
 * single-value or multi-value form by how many values it has.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.GSSAPIBindRequest;
import com.unboundid.ldap.sdk.GSSAPIBindRequestProperties;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SASLQualityOfProtection;
import com.vmware.daas.cloneprep.ldap.AttributeDef;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntry;
import com.vmware.vdi.logger.Logger;

import java.util.Collection;

public class UbidUtil {
   private static final Logger logger = Logger.getLogger(UbidUtil.class);

   static GSSAPIBindRequest createGSSAPIBindRequest(String bindCredential, String password)
      throws LDAPException {
      // bindCredential is the identity the GSSAPI properties authenticate as, and password is the
      // secret sent with it.
      GSSAPIBindRequestProperties gssapiProperties =
         new GSSAPIBindRequestProperties(bindCredential, password);

      // AUTH_CONF is the only quality of protection allowed, so the bind requires an
      // integrity-protected and encrypted session rather than falling back to authentication only.
      gssapiProperties
         .setAllowedQoP(new SASLQualityOfProtection[] { SASLQualityOfProtection.AUTH_CONF });
      // Ignoring the ticket cache makes the bind get its credentials from the given identity and
      // password, not from tickets already held by the process.
      gssapiProperties.setUseTicketCache(false);

      // GSSAPI debug output is turned on only while trace logging is on for this class.
      if (logger.isTraceEnabled()) {
         logger.trace("Setting enableGSSAPIDebugging to true");
         gssapiProperties.setEnableGSSAPIDebugging(true);
      }

      return new GSSAPIBindRequest(gssapiProperties, new Control[0]);
   }

   /**
    * Load attributes from LDAP Java SDK attributes to our own.
    */
   static void loadAttributes(LdapSearchResultEntry entry, Collection<Attribute> attributes) {
      for (Attribute attribute : attributes) {
         // Exactly one value takes the single-value path; an attribute with zero or several values
         // takes the multi-value path.
         if (attribute.size() == 1) {
            // single valued attribute
            loadSingleValueAttribute(entry, attribute);
         } else {
            loadMultiValueAttribute(entry, attribute);
         }
      }
   }

   private static void loadSingleValueAttribute(LdapSearchResultEntry entry, Attribute attribute) {
      String attrName = attribute.getName();
      if (AttributeDef.isBinary(attrName)) {
         // A single binary value is wrapped in a one-element array, so binary attributes reach the
         // entry as byte[][] whether they have one value or many.
         entry.addAttribute(attrName, (new byte[][] { attribute.getValueByteArray() }));
      } else {
         // A single text value is stored as a String, not an array; the multi-value path stores a
         // String array.
         entry.addAttribute(attrName, attribute.getValue());
      }
   }

   private static void loadMultiValueAttribute(LdapSearchResultEntry entry, Attribute attribute) {
      String attrName = attribute.getName();
      if (AttributeDef.isBinary(attrName)) {
         entry.addAttribute(attrName, attribute.getValueByteArrays());
      } else {
         entry.addAttribute(attrName, attribute.getValues());
      }
   }
}
