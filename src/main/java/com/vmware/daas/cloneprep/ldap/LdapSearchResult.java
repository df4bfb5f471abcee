/*
 * Abstract holder of search entries in insertion order; subclasses fill it through addEntry, and
 * callers read the live list or a dump with one line per entry after a count line.
 */
package com.vmware.daas.cloneprep.ldap;

import java.util.ArrayList;
import java.util.List;

public abstract class LdapSearchResult {
   private List<LdapSearchResultEntry> entries = new ArrayList<>();

   public int getSize() {
      return entries.size();
   }

   public List<LdapSearchResultEntry> getEntries() {
      return entries;
   }

   @Override
   public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Num entries: " + getSize() + "\n");

      for (LdapSearchResultEntry entry : getEntries()) {
         builder.append(entry.toString() + "\n");
      }

      return builder.toString();
   }

   /**
    * Only subclasses can add entries; duplicates are kept.
    */
   protected void addEntry(LdapSearchResultEntry entry) {
      entries.add(entry);
   }
}
