/*
 * Wraps one UnboundID LDAPConnection as the project's LdapConnection, turning each search, read,
 * add, modify, move and delete into an SDK request and every SDK LDAPException into the project's
 * LdapException. Search results are copied into UbidLdapSearchResult or LdapSearchResultEntry
 * objects, so callers never handle SDK types. A plain search that hits the server's size limit
 * retries as a paged search. Create and modify requests must be the Ubid subclasses, because they
 * are cast to reach the SDK attributes and modifications they hold. close() either returns the
 * connection to the pool it came from or closes it, depending on the pool and the inherited
 * markForDiscard flag.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.RootDSE;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;
import com.unboundid.ldap.sdk.controls.SubtreeDeleteRequestControl;
import com.vmware.daas.cloneprep.ldap.LdapConnection;
import com.vmware.daas.cloneprep.ldap.LdapCreateEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapModifyEntryRequest;
import com.vmware.daas.cloneprep.ldap.LdapSearchFilter;
import com.vmware.daas.cloneprep.ldap.LdapSearchResult;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntry;
import com.vmware.daas.cloneprep.ldap.LdapSearchResultEntryVisitor;

import java.util.ArrayList;
import java.util.List;

public class UbidLdapConnection extends LdapConnection {
   /**
    * The connection that every operation uses.
    */
   private final LDAPConnection ldapConn;
   /**
    * The pool ldapConn was borrowed from, or null when the connection does not belong to a pool;
    * close() uses it to choose between releasing and closing.
    */
   private final LDAPConnectionPool connPool;

   UbidLdapConnection(LDAPConnection ldapConn) {
      // With no pool, close() always closes the connection outright.
      this(ldapConn, null);
   }

   UbidLdapConnection(LDAPConnection ldapConn, LDAPConnectionPool connPool) {
      this.ldapConn = ldapConn;
      this.connPool = connPool;
   }

   @Override
   public LdapSearchResult search(final String base, final String[] attrsToReturn,
      final LdapSearchFilter filter, final Object... filterArgs) throws LdapException {
      try {
         // Searches the whole subtree under base; filter.format(filterArgs) builds the filter
         // string from the arguments.
         SearchRequest searchRequest =
            new SearchRequest(base, SearchScope.SUB, filter.format(filterArgs), attrsToReturn);
         SearchResult searchResult = ldapConn.search(searchRequest);
         return new UbidLdapSearchResult(searchResult);
      } catch (LDAPSearchException e) {
         // Handle size limit exceeded by falling back to a paged search control
         if ((null != e.getSearchEntries()) && (e.getResultCode()
            .intValue() == ResultCode.SIZE_LIMIT_EXCEEDED_INT_VALUE)) {
            // The entries returned before the limit was hit set the page size: if the server
            // stopped at 1000 entries, the retry asks for pages of 1000, so each page stays within
            // the same limit.
            int pageSize = e.getSearchEntries()
               .size();
            // The retry starts again from the first entry, so the partial entries from the failed
            // attempt are not kept.
            return searchByPagedControl(base, attrsToReturn, filter, pageSize, filterArgs);
         }
         throw UbidExceptionUtil.toLdapException("unable to search", e);
      } catch (LDAPException e) {
         // Any other LDAP failure, including a size-limit error that carries no entries, becomes
         // an LdapException.
         throw UbidExceptionUtil.toLdapException("unable to search", e);
      }
   }

   @Override
   public LdapSearchResult searchByPagedControl(final String base, final String[] attrsToReturn,
      final LdapSearchFilter filter, final int pageSize, final Object... filterArgs)
      throws LdapException {
      try {
         ASN1OctetString resumeCookie = null;
         boolean hasMoreResults = true;
         // Every page's SearchResult is kept here, so the whole result stays in memory until the
         // last page has arrived.
         List<SearchResult> results = new ArrayList<>();
         SearchRequest searchRequest =
            new SearchRequest(base, SearchScope.SUB, filter.format(filterArgs), attrsToReturn);

         while (hasMoreResults) {
            // The same request is sent again with a fresh control each pass; a null cookie asks
            // for the first page, and the cookie from the previous response asks for the page that
            // follows it.
            searchRequest
               .setControls(new Control[] { new SimplePagedResultsControl(pageSize, resumeCookie) });
            SearchResult searchResult = ldapConn.search(searchRequest);
            results.add(searchResult);
            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

            // The loop ends only when the server's response control reports no more results.
            if (responseControl.moreResultsToReturn()) {
               resumeCookie = responseControl.getCookie();
            } else {
               hasMoreResults = false;
            }
         }
         // Pages are loaded in the order they arrived, so entries keep the server's order.
         return new UbidLdapSearchResult(results);
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to search", e);
      }
   }

   @Override
   public LdapSearchResult searchBase(final String base, final String[] attrsToReturn,
      final LdapSearchFilter filter, final Object... filterArgs) throws LdapException {
      try {
         SearchRequest searchRequest =
            new SearchRequest(base, SearchScope.BASE, filter.format(filterArgs), attrsToReturn);
         SearchResult searchResult = ldapConn.search(searchRequest);
         return new UbidLdapSearchResult(searchResult);
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to search", e);
      }
   }

   @Override
   public void searchPaged(final LdapSearchResultEntryVisitor visitor, final String base,
      final String[] attrsToReturn, final LdapSearchFilter filter, final Object... filterArgs)
      throws LdapException {
      // Fixed page size for visitor-driven searches, whatever the server's size limit is.
      final int pageSize = 1000;
      try {
         SearchRequest searchRequest =
            new SearchRequest(base, SearchScope.SUB, filter.format(filterArgs), attrsToReturn);

         ASN1OctetString resumeCookie = null;

         while (true) {
            searchRequest
               .setControls(new Control[] { new SimplePagedResultsControl(pageSize, resumeCookie) });
            SearchResult searchResult = ldapConn.search(searchRequest);
            // Each page is handed to the visitor as soon as it arrives, so at most one page of SDK
            // entries is held at a time, unlike searchByPagedControl.
            for (SearchResultEntry entry : searchResult.getSearchEntries()) {
               LdapSearchResultEntry ldapEntry = new LdapSearchResultEntry(entry.getDN());
               UbidUtil.loadAttributes(ldapEntry, entry.getAttributes());
               visitor.visit(ldapEntry);
            }

            SimplePagedResultsControl responseControl = SimplePagedResultsControl.get(searchResult);

            if (responseControl.moreResultsToReturn()) {
               resumeCookie = responseControl.getCookie();
            } else {
               break;
            }
         }
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to search", e);
      }
   }

   @Override
   public LdapSearchResultEntry getEntry(String dn) throws LdapException {
      try {
         // The SDK returns null rather than throwing when no entry has this DN, which is why null
         // is checked here.
         SearchResultEntry entry = ldapConn.getEntry(dn);

         if (entry == null) {
            // If the entry does not exist, throw an exception.
            throw new LdapException.LdapEntryNotFoundException(dn);
         }

         // The entry keeps the DN the caller passed in, not the DN text the server returned.
         LdapSearchResultEntry ldapEntry = new LdapSearchResultEntry(dn);
         UbidUtil.loadAttributes(ldapEntry, entry.getAttributes());
         return ldapEntry;
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to get entry " + dn, e);
      }
   }

   @Override
   public boolean entryExists(String dn) throws LdapException {
      try {
         // RETURN_MINIMUM_ATTRS asks the server for as few attributes as possible, because only
         // the entry's presence matters here.
         SearchResultEntry entry = ldapConn.getEntry(dn, RETURN_MINIMUM_ATTRS);

         if (entry != null) {
            return true;
         }

         return false;
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to get entry " + dn, e);
      }
   }

   @Override
   public void ensureEntryExists(String dn) throws LdapException {
      try {
         SearchResultEntry entry = ldapConn.getEntry(dn, RETURN_MINIMUM_ATTRS);

         if (entry == null) {
            // If the entry does not exist, throw an exception.
            throw new LdapException.LdapEntryNotFoundException(dn);
         }
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to get entry " + dn, e);
      }
   }

   @Override
   public void createEntry(LdapCreateEntryRequest entry) throws LdapException {
      try {
         // The cast means the request must be a UbidCreateEntryRequest; any other
         // LdapCreateEntryRequest fails with ClassCastException before anything is sent.
         ldapConn.add(entry.getDn(), ((UbidCreateEntryRequest) entry).getAttributes());
      } catch (LDAPException e) {
         ResultCode rc = e.getResultCode();
         // An existing entry gets its own exception type, so callers can tell a duplicate apart
         // from other failures.
         if (ResultCode.ENTRY_ALREADY_EXISTS == rc) {
            throw new LdapException.LdapEntryAlreadyExistsException(entry.getDn(),
               UbidExceptionUtil.getDetailedMessage(e), e);
         } else {
            throw UbidExceptionUtil.toLdapException("unable to create entry", e);
         }
      }
   }

   @Override
   public void deleteEntry(String dn) throws LdapException {
      try {
         DeleteRequest deleteRequest = new DeleteRequest(dn);
         // The subtree delete control lets an entry that still has children be removed together
         // with all of them in one request, instead of being refused as a non-leaf.
         deleteRequest.addControl(new SubtreeDeleteRequestControl());
         ldapConn.delete(deleteRequest);
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to delete entry " + dn, e);
      }
   }

   @Override
   public void modifyEntry(LdapModifyEntryRequest entry) throws LdapException {
      try {
         // As with createEntry, the request must be a UbidModifyEntryRequest, and all its queued
         // modifications are sent as one modify operation.
         ldapConn.modify(entry.getDn(), ((UbidModifyEntryRequest) entry).getModifications());
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to modify entry " + entry.getDn(), e);
      }
   }

   @Override
   public void moveEntry(String currentDn, String newSuperiorDn) throws LdapException {
      try {
         DN currentDN = new DN(currentDn);
         // The entry keeps its own RDN and only its parent changes; moving CN=pc1,OU=A,DC=x under
         // OU=B,DC=x gives CN=pc1,OU=B,DC=x, and the true flag drops the old RDN value.
         String rdn = currentDN.getRDNString();
         ldapConn.modifyDN(currentDn, rdn, true, newSuperiorDn);
      } catch (LDAPException e) {
         throw UbidExceptionUtil
            .toLdapException("unable to move entry from " + currentDn + " to be under " + newSuperiorDn, e);
      }
   }

   @Override
   public String getConfigurationNameContext() throws LdapException {
      try {
         RootDSE rootDSE = ldapConn.getRootDSE();
         // Returns null if the root DSE has no configurationNamingContext attribute.
         return rootDSE.getAttributeValue("configurationNamingContext");
      } catch (LDAPException e) {
         throw UbidExceptionUtil.toLdapException("unable to get configurationNamingContext", e);
      }
   }

   @Override
   public String getConnectedAdController() {
      return ldapConn.getConnectedAddress();
   }

   @Override
   public void close() {
      // A pooled connection that has not been marked for discard goes back to its pool for reuse;
      // a pooled connection marked for discard, or one with no pool, is closed.
      if (connPool != null && !markForDiscard) {
         connPool.releaseConnection(ldapConn);
      } else {
         ldapConn.close();
      }
   }
}
