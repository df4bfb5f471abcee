package com.vmware.daas.cloneprep.ldap.dns;

import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapException.DnsException;
import com.vmware.vdi.logger.Logger;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves DC and KDC SRV records and A records through the JNDI DNS provider, trying each given
 * provider URL in turn.
 */
public class DnsLookup {
	private static final Logger logger = Logger.getLogger(DnsLookup.class);
	
	/**
	 * JNDI DNS context factory that ships with the JDK.
	 */
	private static final String JNDI_DNS_CONTEXT_FACTORY = "com.sun.jndi.dns.DnsContextFactory";
	private static final String DEFAULT_DNS_PROVIDER_URL = "dns:";
	private static final String DNS_ATTR_SRV = "SRV";
	private static final String DNS_ATTR_A = "A";
	/**
	 * Passing these ids makes getAttributes return only that record type.
	 */
	private static final String[] SRV_ATTRIBUTE_IDS = { DNS_ATTR_SRV };
	private static final String[] A_ATTRIBUTE_IDS = { DNS_ATTR_A };     
	private static final DnsLookup INSTANCE = ClassLoadingUtil.createInstance(DnsLookup.class);
	
	/**
	 * Builds AD SRV names. For "eng.example.com", DOMAIN_CONTROLLER gives
	 * "_ldap._tcp.dc._msdcs.eng.example.com", and with site "SiteA"
	 * "_ldap._tcp.SiteA._sites.dc._msdcs.eng.example.com". KDC gives
	 * "_kerberos._tcp.eng.example.com" and "_kerberos._tcp.SiteA._sites.eng.example.com".
	 */
	private static enum SrvProtocol {
		DOMAIN_CONTROLLER("_ldap._tcp", ".dc._msdcs"),
		KDC("_kerberos._tcp");
		
		private static final String SITE = "._sites";
		private static final String DOT = ".";
		private final String protocol;
		private final String dc;
		
		private SrvProtocol(String protocol) {
			this(protocol, StringUtils.EMPTY);
		}
		
		private SrvProtocol(String protocol, String dc) {
			this.protocol =  protocol;
			this.dc = dc;
		}
		
		private String getSrvRecordName(String domainFqdn) {
			return protocol + dc + DOT + domainFqdn;
		}
		
		private String getSrvRecordName(String domainFqdn, String site) {
			return protocol + DOT + site + SITE + dc + DOT + domainFqdn;
		}
	}
	
	public static DnsLookup getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns a list of Domain Controllers in a given domain.
	 * @param domainFqdn - the domain FQDN, e.g. myDomain.eng.example.com
	 * @return the set of domain controllers for the domain
	 * @throws LdapException
	 */
	public List<DnsSrvRecord> lookupDomainControllers(String domainFqdn)
			throws DnsException {
		// A null site skips the site-preference step entirely.
		return lookupDomainControllers(domainFqdn, null, DEFAULT_DNS_PROVIDER_URL);
	}        
	
	/**
	 * Returns a list of Domain Controllers in a given domain.
	 * Prefers to get DCs for the given site.  If no DCs found at the given site, then returns all
	 * DCs for the domain, regardless of site.
	 * @param domainFqdn - the domain FQDN, e.g. myDomain.eng.example.com
	 * @param site - e.g. "SantaClara" for AD site named "CN=SantaClara,CN=Sites,CN=Configuration,DC=eng,DC=example,DC=com"
	 * @param dnsProviderUrls - DNS provider URLs. Format is "dns://ip-address dns://ip-addres dns://ip-address"
	 * @return the set of all domain controllers for the domain. If 'site' is specified, returns the dc's for the specified site if any exists
	 * @throws LdapException
	 */     
	public List<DnsSrvRecord> lookupDomainControllers(String domainFqdn, String site, String dnsProviderUrls)
			throws DnsException {
		
		String srvRecordName = SrvProtocol.DOMAIN_CONTROLLER.getSrvRecordName(domainFqdn);
		// The domain-wide lookup runs first and its failure propagates; only a failed site lookup
		// is tolerated. The provider string is split on single spaces, so extra spaces yield empty
		// entries that later fall back to "dns:".
		List<DnsSrvRecord> allNonRodcDCs = lookupSrvRecords(srvRecordName, domainFqdn, dnsProviderUrls.split(StringUtils.SPACE));
		
		// Null and empty site both mean no site filtering.
		if (StringUtils.isNotEmpty(site)) {
			List<DnsSrvRecord> allDCsForSite = null;
			
			try {
				String srvRecordNameForSite = SrvProtocol.DOMAIN_CONTROLLER.getSrvRecordName(domainFqdn, site);
				allDCsForSite = lookupSrvRecords(srvRecordNameForSite, domainFqdn, dnsProviderUrls.split(StringUtils.SPACE));
				
				// Keeps only site records that also appear in the domain-wide list, using
				// DnsSrvRecord equality.
				allDCsForSite.retainAll(allNonRodcDCs);
			} catch (LdapException.DnsException ex) {
				logger.warn("DC lookup failed for site=" + site);
				if (logger.isDebugEnabled()) {
					logger.debug("DC lookup failed for site=" + site, ex);
				}
			}
			
			// Falls back to the domain-wide list when the site lookup failed or nothing survived
			// the filter.
			if (allDCsForSite != null && !allDCsForSite.isEmpty()) {
				return allDCsForSite;
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("No DCs returned by dns lookup " + 
							"for site=" + site + ". Returning all non-Rodc's.");
				}
			}
		}
		
		return allNonRodcDCs;        
	}
	
	/**
	 * Returns all the Kerberos KDC Servers for a given domain.
	 * Prefers to get KDCs for the given site.  If no KDCs found at the given site, then returns all
	 * KDCs for the domain, regardless of site.
	 * @param domainFqdn - the domain FQDN, e.g. myDomain.eng.example.com
	 * @param site - e.g. "SantaClara" for AD site named "CN=SantaClara,CN=Sites,CN=Configuration,DC=eng,DC=example,DC=com"
	 * @param dnsProviderUrls - DNS provider URLs. Format is "dns://ip-address dns://ip-addres dns://ip-address"
	 * @return the set of domain kerberos kdc servers. If 'site' is specified, returns the kdc's for the specified site if any exists
	 * @throws LdapException
	 */   
	public List<DnsSrvRecord> lookupKDCs(String domainFqdn, String site, String dnsProviderUrls)
			throws DnsException {
		
		String srvRecordName = SrvProtocol.KDC.getSrvRecordName(domainFqdn);
		// Same flow as the DC lookup, using the _kerberos._tcp names.
		List<DnsSrvRecord> allNonRodcKDCs = lookupSrvRecords(srvRecordName, domainFqdn, dnsProviderUrls.split(StringUtils.SPACE));
		
		if (StringUtils.isNotEmpty(site)) {
			List<DnsSrvRecord> allKDCsForSite = null;
			
			try {
				String srvRecordNameForSite = SrvProtocol.KDC.getSrvRecordName(domainFqdn, site);
				allKDCsForSite = lookupSrvRecords(srvRecordNameForSite, domainFqdn, dnsProviderUrls.split(StringUtils.SPACE));
				
				allKDCsForSite.retainAll(allNonRodcKDCs);
			} catch (LdapException.DnsException ex) {
				logger.warn("KDC lookup failed for site=" + site);
				if (logger.isDebugEnabled()) {
					logger.debug("KDC lookup failed for site=" + site, ex);
				}
			}
			
			if (allKDCsForSite != null && !allKDCsForSite.isEmpty()) {
				return allKDCsForSite;
			}
			else {
				if (logger.isDebugEnabled()) {
					logger.debug("No KDCs returned by dns lookup " + 
							"for site=" + site + ". Returning all non-Rodc's.");
				}
			}
		}
		
		return allNonRodcKDCs;          
	}
	
	/**
	 * Looks only at interfaces that are up and not loopback, and stops scanning once both families
	 * have been seen.
	 */
	private boolean isIpv6Only() throws DnsException {
		boolean hasIpv4 = false;
		boolean hasIpv6 = false;
		
		try {
			Enumeration<NetworkInterface> nicEnum = NetworkInterface.getNetworkInterfaces();
			
			while(nicEnum.hasMoreElements()) {
				NetworkInterface ni = nicEnum.nextElement();
				
				if(!ni.isLoopback() && ni.isUp()) {
					Enumeration<InetAddress> addrEnum = ni.getInetAddresses();
					
					while(addrEnum.hasMoreElements()) {
						InetAddress ia = addrEnum.nextElement();
						
						// Link-local addresses count for neither family.
						if(!ia.isLinkLocalAddress()) {
							if(ia instanceof Inet4Address)
								hasIpv4 = true;
							else if (ia instanceof Inet6Address)
								hasIpv6 = true;
						}
						
						if(hasIpv4 && hasIpv6)
							break;
					}
					
					if(hasIpv4 && hasIpv6)
						break;
				}
			}
		} catch (SocketException e) {
			// A failure to list interfaces aborts the whole lookup rather than assuming a protocol
			// family.
			throw new DnsException("DNS lookup failure: Network interface query failed", e);
		}
		
		//True only for boxes with non link-local IPv6 addresses and no IPv4 addresses
		
		return (!hasIpv4 && hasIpv6);
	}
	
	private boolean isDefaultDnsProvider(String provider) {		
		provider = provider.trim();
		
		return provider.compareToIgnoreCase(DEFAULT_DNS_PROVIDER_URL) == 0 ||
			provider.compareToIgnoreCase(DEFAULT_DNS_PROVIDER_URL + "//") == 0;
	}
	
	private List<DnsSrvRecord> lookupSrvRecords(String srvRecordName, String domainFqdn, String[] dnsProviderUrls)
			throws DnsException {
		List<String> providers = null;
		
		//If ipv6 only and the only DNS provider is the default one, 
		//  then alter it for this domain
		if(dnsProviderUrls.length == 1 && isIpv6Only() && isDefaultDnsProvider(dnsProviderUrls[0])) {
			String provider = "dns://" + domainFqdn;
			providers = new ArrayList<String>();
			providers.add(provider);
		}
		else
			//Search the given providers
			providers = Arrays.asList(dnsProviderUrls);
		
		// The first provider that answers wins and later ones are never queried; each provider
		// gets its own full retry cycle.
		for (String dnsProviderUrl : providers) {
			try {
				return lookupSrvRecords(srvRecordName, dnsProviderUrl.trim());
			} catch (DnsException e) {
				logger.error("Unable to DNS lookup for " + srvRecordName + " using DNS provider " +
						dnsProviderUrl.trim());
				if (logger.isDebugEnabled()) {
					logger.debug("Unable to DNS lookup for " + srvRecordName + " using DNS provider " +
							dnsProviderUrl.trim(), e);
				}
			}
		}
		
		// Reached only after every provider has failed.
		throw new DnsException("Unable to DNS lookup for " + srvRecordName + 
				" using DNS provider(s) " + providers.toString());
	}
	
	/**
	 * Makes retryCount + 1 attempts with doubling sleeps between them. With a 1000 ms interval and
	 * a count of 2: attempt, sleep 1000, attempt, sleep 2000, then the third failure throws. A
	 * count of 0 or less means one attempt.
	 */
	private List<DnsSrvRecord> lookupSrvRecords(String srvRecordName, String dnsProviderUrl)
			throws DnsException {
		List<DnsSrvRecord> records = new ArrayList<DnsSrvRecord>();
		Hashtable<String, String> env = new Hashtable<String, String>();
		String dnsProvider = getDnsProviderUrl(dnsProviderUrl);
		
		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_DNS_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, dnsProvider);
		
		if (logger.isDebugEnabled()) {
			logger.debug("DNS lookup for key [" + srvRecordName + "] using DNS provider [" + dnsProvider + "]");
		}
		
		TimeSpan timeSpan = 
			(TimeSpan) ConfigManager.getProperty(
					NamedConfigKey.AD_DNS_LOOKUP_RETRY_INITIAL_INTERVAL);
		int sleepInterval = timeSpan.getMilliSeconds();
		int retryCount = (Integer) ConfigManager.getProperty(
				NamedConfigKey.AD_DNS_LOOKUP_RETRY_COUNT);
		
		do {
			DirContext context = null;
			NamingEnumeration<?> values = null;

			try {
				context = new InitialDirContext(env);
				Attributes recordAttributes = context.getAttributes(srvRecordName, SRV_ATTRIBUTE_IDS);
				Attribute srvAttr = recordAttributes.get(DNS_ATTR_SRV);
				
				if (srvAttr == null) {
					throw new LdapException.DnsException("No SRV record for " + srvRecordName);
				}
				
				values = srvAttr.getAll();
				while (values.hasMore()) {
					Object value = values.next();
					// Each value is the record text as returned by the JNDI DNS provider, passed
					// whole to DnsSrvRecord.
					String hostName = String.valueOf(value);
					records.add(new DnsSrvRecord(hostName));
				}

				// No exception, so success SRV lookup return
				break;
			} catch (NamingException e) {
				// Only a NamingException is retried.
				if (retryCount <= 0) {
					logger.error("Unable to do SRV lookup for " + srvRecordName + " using DNS provider: " +
							((dnsProviderUrl == null) ? "null" : dnsProviderUrl.trim()), e);
					throw new DnsException(e);
				} else {
					logger.info("Unable to do SRV lookup for " + srvRecordName + " using DNS provider: " +
							((dnsProviderUrl == null) ? "null" : dnsProviderUrl.trim()) +
							". Will try " + retryCount + " time(s) more");
				}
			} finally {
				// Resources are closed after every attempt, so a retry never keeps an earlier
				// context open.
				closeNamingEnumeration(values);

				closeDirContext(context);
			}

			try {
				// Success breaks out before this point, so the sleep happens only between failed
				// attempts.
				Thread.sleep(sleepInterval);
			} catch (InterruptedException e) {
				logger.error("DNS lookup thread interrupted", e);
				// Restoring the flag makes later sleeps in this loop throw at once, so any
				// remaining retries run without delay.
				Thread.currentThread().interrupt();
			}

			// Exponential backoff of retry interval
			sleepInterval *= 2;

		} while (--retryCount >= 0);

		if (logger.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			for (DnsSrvRecord record : records) {
				sb.append("(" + record.toString() + ")");
			}
			
			logger.info("DNS lookup for key [" + srvRecordName + "] found: " + sb.toString());
		}

		return records;
	}

	/**
	 * Returns the A records of the given host name
	 * @param hostName
	 * @return the list of A records, in String format, aka IP addresses in dotted decimal notation
	 * @throws LdapException
	 */
	public List<String> lookupIPAddresses(String hostName) 
			throws DnsException {
		return lookupIPAddresses(hostName, DEFAULT_DNS_PROVIDER_URL);
	}
	
	/**
	 * Returns the A records of the given host name
	 * @param hostName
	 * @param dnsProviderUrls - DNS provider URLs. Format is "dns://ip-address dns://ip-addres dns://ip-address"
	 * @return the list of A records, in String format, aka IP addresses in dotted decimal notation
	 * @throws LdapException
	 */
	public List<String> lookupIPAddresses(String hostName, String dnsProviderUrls) 
			throws DnsException {
		// Look up each DNS provider in order, returning successful DNS lookup
		return lookupIPAddresses(hostName, dnsProviderUrls.split(StringUtils.SPACE));
	}
	
	/**
	 * Unlike the SRV path, each provider gets a single attempt, with no retries and no IPv6-only
	 * rewriting.
	 */
	private List<String> lookupIPAddresses(String hostName, String[] dnsProviderUrls) 
			throws DnsException {
		for (String dnsProviderUrl : dnsProviderUrls) {
			try {
				return lookupARecords(hostName, dnsProviderUrl.trim());
			} catch (DnsException e) {
				logger.error("Unable to DNS lookup for " + hostName + " using DNS server " + dnsProviderUrl.trim());
			}
		}

		throw new DnsException("Unable to DNS lookup for " + hostName);
	}
	
	private List<String> lookupARecords(String hostName, String dnsProviderUrl)
			throws DnsException {
		List<String> records = new ArrayList<String>();
		Hashtable<String, String> env = new Hashtable<String, String>();

		env.put(Context.INITIAL_CONTEXT_FACTORY, JNDI_DNS_CONTEXT_FACTORY);
		env.put(Context.PROVIDER_URL, getDnsProviderUrl(dnsProviderUrl));

		DirContext context = null;
		NamingEnumeration<?> values = null;

		try {
			context = new InitialDirContext(env);
			Attributes recordAttributes = context.getAttributes(hostName, A_ATTRIBUTE_IDS);
			Attribute srvAttr = recordAttributes.get(DNS_ATTR_A);

			if (srvAttr == null) {
				// Thrown inside the try, so the finally block still closes the context.
				throw new LdapException.DnsException("No A record for " + hostName);
			}

			values = srvAttr.getAll();
			while (values.hasMore()) {
				Object value = values.next();
				String ipAddress = String.valueOf(value);
				records.add(ipAddress);
			}

		} catch (NamingException e) {
			throw new DnsException(e);
		} finally {
			closeNamingEnumeration(values);

			closeDirContext(context);
		}

		return records;
	}
	
	private void closeNamingEnumeration(NamingEnumeration<?> namingEnumeration) 
			throws DnsException {
		if (namingEnumeration != null) {
			try {
				namingEnumeration.close();
			} catch (NamingException e) {
				throw new DnsException(e);
			}
		}
	}

	/**
	 * Any exception from close, not only NamingException, is wrapped as a DnsException.
	 */
	private void closeDirContext(DirContext context)
			throws DnsException {
		if (context != null) {
			try {
				context.close();
			} catch (Exception e) {
				throw new DnsException(e);
			}
		}
	}
	
	private String getDnsProviderUrl(String dnsProviderUrl) {
		// Null or empty falls back to "dns:", which lets the JNDI provider use the platform's
		// configured DNS servers.
		return StringUtils.isEmpty(dnsProviderUrl) ? DEFAULT_DNS_PROVIDER_URL : dnsProviderUrl;
	}
	
	private String getHostAddress(String hostName) 
			throws DnsException {
		try {
			return InetAddress.getByName(hostName).getHostAddress();
		} catch (UnknownHostException e) {
			throw new DnsException("Unable to get ip for hostName " + hostName, e);
		}
	}    
}
