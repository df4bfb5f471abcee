/*
 * Converts UnboundID search results into the project's LdapSearchResult, building an
 * LdapSearchResultEntry for each returned entry and filling its attributes through UbidUtil. It
 * accepts either a single SearchResult or the list of pages that a paged search produces.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapSearchResult;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntry;

import java.util.List;

public class UbidLdapSearchResult extends LdapSearchResult {
   UbidLdapSearchResult(SearchResult results) throws LdapException {
      loadEntries(results);
   }

   /**
    * Pages are loaded in list order, so the entries keep the order in which the pages arrived.
    */
   UbidLdapSearchResult(List<SearchResult> results) throws LdapException {
      for (SearchResult sr : results) {
         loadEntries(sr);
      }
   }

   private void loadEntries(SearchResult results) throws LdapException {
      for (SearchResultEntry entry : results.getSearchEntries()) {
         LdapSearchResultEntry ldapEntry = new LdapSearchResultEntry(entry.getDN());
         UbidUtil.loadAttributes(ldapEntry, entry.getAttributes());
         addEntry(ldapEntry);
      }
   }
}
