package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;

/**
 * We use this class to help us to know the domain name and to manipulate and/or construct LDAP
 * Distinguised Names. All the methods of this class consume the immediate container and returns the
 * full dn.
 */
public class AdDomain {

   public static final String COMPUTER_BASE_CONTAINER_RDN = "CN=Computers";

   private final String domainFqdn;
   private final String domainContainerDn;

   AdDomain(AdConnectionSpec adConnSpec) {
      // The domain comes only from the fqdn of the connection id.
      this (adConnSpec.adConnId.fqdn);
   }

   public AdDomain(String domainFqdn) {
      this.domainFqdn = domainFqdn;
      // Each dot becomes a DC boundary: "corp.example.com" gives "DC=corp,DC=example,DC=com". A
      // null FQDN throws here.
      this.domainContainerDn = "DC=" + this.domainFqdn.replace(".", ",DC=");
   }

   /**
    * @return base DN of the domain, one DC component per label of the domain FQDN.
    */
   String getDomainContainerDn () {
      return domainContainerDn;
   }

   /**
    * Appends the domain base dn to the given container name. e.g. if containerRdn is "OU=test",
    * this method returns "OU=test," followed by the domain base dn.
    *
    * @param containerRdn container name (in distinguished name syntax) e.g. CN=Computers
    */
   public String getContainerDn (String containerRdn) {
      return containerRdn + "," + domainContainerDn;
   }

   /**
    * Returns the entry Dn for the given container Rdn and entry Name
    * 
    * @param containerRdn container name (in distinguished name syntax) e.g. CN=Computers
    * @param entryName Name of the entry, which is required to construct the entry in the given container
    */
   public String getEntryDn (String containerRdn, String entryName) {
      // For "CN=Computers" and "VM01" on corp.example.com the result is
      // "CN=VM01,CN=Computers,DC=corp,DC=example,DC=com". The entry name is inserted as given.
      return getEntryRdn(entryName) + "," + getContainerDn(containerRdn);
   }
      

   /**
    * The AD Domain's base computer container, i.e. CN=Computers followed by the domain base dn.
    */
   public String getComputerBaseContainerDn() {
      return getContainerDn(COMPUTER_BASE_CONTAINER_RDN);
   }

   /**
    * @return The Relative Distinguished Name string corresponding to the passed entry name.
    */
   private String getEntryRdn(String entryName) {
      return "CN=" + entryName;
   }

}
