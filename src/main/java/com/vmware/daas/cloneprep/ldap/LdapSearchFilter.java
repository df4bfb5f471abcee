/*
 * Holds LDAP filter strings, some with %s placeholders that format fills through String.format.
 */
package com.vmware.daas.cloneprep.ldap;

public enum LdapSearchFilter {
   ALL_COMPUTERS("(objectClass=computer)"),
   COMPUTER_BY_NAME("(&(objectClass=computer)(sAMAccountName=%s$))"),
   SUBNET("(objectClass=subnet)"),
   GROUP("(objectclass=group)"),
   USER("(&(objectClass=user)(objectCategory=person)%s)"),
   ALL("(objectClass=*)");

   private final String filterTemplate;

   private LdapSearchFilter(String filterTemplate) {
      this.filterTemplate = filterTemplate;
   }

   /**
    * Fills %s slots in order: COMPUTER_BY_NAME.format("pc1") yields
    * (&(objectClass=computer)(sAMAccountName=pc1$)); templates without %s ignore extra args.
    */
   public String format(Object... args) {
      return String.format(filterTemplate, args);
   }
}
