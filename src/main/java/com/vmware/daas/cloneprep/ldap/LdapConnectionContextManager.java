/*
 * Hands out cached LDAP connection contexts, creating them through the abstract factory methods
 * when needed and tying each to a site discovered from Active Directory subnets. Callers go
 * through getLdapContext, which builds a context id and a connection spec, resolves the site from
 * the cache or by discovery, and then reuses, replaces or creates a context. Contexts sit in a
 * two-level cache, keyed first by context id and then by password. Creating a new context for an
 * id marks that id's other contexts defunct and schedules their deletion on a single sweeper
 * thread. Context creation, site discovery and immediate destruction are serialized on the
 * manager, and Kerberos realm registrations are added before a SASL context is built and released
 * when it fails or is deleted.
 */
package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosConfig;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosRealmManager;
import com.vmware.vdi.logger.Logger;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.http.conn.util.InetAddressUtils;

/**
 * Manages {@link LdapConnectionContext}s for {@link #getLdapContext(String, String, LdapConnectionSpec.ConnectionType)}.
 * Contexts are cached per context id and password.
 * Note that multiple {@code LdapConnectionContext}s can be provided for the same {@code bindPrincipal}s, but only the
 * latest one will continue to exist; the others are marked defunct and deleted at a later time.
 * For example, when a {@code bindPrincipal}'s password changes:
 * <ol>
 * <li>A request with the new password creates a new {@code LdapConnectionContext} for the new
 * {@code bindPrincipal} credentials.</li>
 * <li>Existing contexts for the same context id are marked defunct.</li>
 * <li>The defunct contexts are deleted once the configured defunct context TTL has passed.</li>
 * </ol>
 */
public abstract class LdapConnectionContextManager {

    /**
     * Builds the full context used for normal queries; it is called only from
     * createLdapConnectionContext, after the Kerberos realm has been prepared.
     */
    protected abstract LdapConnectionContext createLdapContext(String contextId, LdapConnectionSpec ldapConnSpec) throws LdapException;

    /**
     * Builds a context used only by site discovery; discoverSite caches it just long enough to run
     * the subnet queries and then destroys it.
     */
    protected abstract LdapConnectionContext createSingleLdapConnectionContext(String contextId,
                                                                               LdapConnectionSpec ldapConnSpec)
            throws LdapException;

    private static final Logger logger = Logger.getLogger(LdapConnectionContextManager.class);

    /**
     * A null DC array makes getLdapContextId leave the DC part of the key empty, because
     * useDefaultDomainControllers treats null as the default.
     */
    public static final String[] DEFAULT_DCS = null;
    /**
     * The empty site is stored in the cache when there is no site, and isSiteRediscoveryRequired
     * treats it as the only value that can expire.
     */
    public static final String NO_SITE = "";
    private static final String SUBNET_RDN = "CN=Subnets,CN=Sites,";

    /**
     * Thirty minutes in milliseconds (1,800,000), compared against the age of a cached empty site.
     */
    private static final long SITE_DISCOVERY_INTERVAL_MS = TimeUnit.MILLISECONDS.convert(30, TimeUnit.MINUTES);

    /**
     * Read once when the class loads, so a config change takes effect only after a restart; it
     * picks between managed realm registration and a manually supplied krb5.conf.
     */
    private static Boolean autoGenerateKrb5Conf =
            (Boolean) ConfigManager.getProperty(PublicConfigKey.AD_AUTO_GENERATE_KRB5_CONF);

    /**
     * Set after the first manual krb5.conf reload, so SASL contexts created later skip the reload.
     */
    private static boolean isManualKrb5Loaded = false;

    /**
     * Holds the context and site caches; context mutations lock on the cache object while reads go
     * straight to the concurrent maps.
     */
    private static final class ContextCache {
        // map key: contextId i.e. <domainfqdn>-<dcs>-<credential>-<connectionType>
        private final Map<String, ContextByPassword> contextMap =
                new ConcurrentHashMap<String, ContextByPassword>();

        /**
         * Last discovered or requested site per context id, stored with its discovery time.
         */
        private final Map<String, Site> siteMap = new ConcurrentHashMap<String, Site>();

        /**
         * Returns null when the id or the password is unknown, so a changed password always misses
         * the cache and leads to a new context.
         */
        private LdapConnectionContext getContext(String contextId, String password) {
            ContextByPassword contexts = contextMap.get(contextId);
            return (contexts != null ? contexts.getByPassword(password) : null);
        }

        /**
         * Synchronized so two threads adding the first context for an id cannot each create a
         * separate ContextByPassword and lose one of them.
         */
        private synchronized void addContext(String contextId, LdapConnectionContext context) {
            ContextByPassword contexts = contextMap.get(contextId);
            if (contexts == null) {
                contexts = new ContextByPassword();
                contextMap.put(contextId, contexts);
            }
            contexts.addContext(context);
        }

        /**
         * The id must already be in the cache; a missing entry fails the assertion instead of
         * being ignored.
         */
        private synchronized void removeContext(String contextId, LdapConnectionContext context) {
            ContextByPassword contexts = contextMap.get(contextId);
            Assert.notNull(contexts, "contexts should not be null");
            contexts.removeContext(context);
        }

        private Collection<LdapConnectionContext> getContextsByContextId(String contextId) {
            ContextByPassword contexts = contextMap.get(contextId);
            // Returns a live view of the inner map, so contexts added or removed later are visible
            // to a caller that iterates it.
            return contexts != null ? contexts.getContexts() : null;
        }

        private String getSite(String contextId) {
            Site site = siteMap.get(contextId);
            return site != null ? site.siteName : null;
        }

        /**
         * True when no site is cached, or when the cached site is empty and older than the
         * interval; a non-empty site never expires here, e.g. an empty site cached 31 minutes ago
         * is rediscovered but a named one is kept.
         */
        private boolean isSiteRediscoveryRequired(String contextId) {
            Site site = siteMap.get(contextId);
            return site == null || (site.siteName.equals("") &&
                    System.currentTimeMillis() - site.siteDiscoveryTime > SITE_DISCOVERY_INTERVAL_MS);
        }

        public void addSite(String contextId, String site) {
            // Null is refused because getSite uses null to mean nothing is cached.
            Assert.notNull(site, String.format("Null site cannot be added to cache: %s", contextId));
            siteMap.put(contextId, new Site(site, System.currentTimeMillis()));
        }
    }

    /**
     * Site information entry for a domain.
     */
    public static class Site {
        String siteName;
        /**
         * Wall-clock milliseconds when the entry was stored, used only to age empty sites.
         */
        long siteDiscoveryTime;

        public Site(String siteName, long siteDiscoveryTime) {
            this.siteName = siteName;
            this.siteDiscoveryTime = siteDiscoveryTime;
        }
    }

    /**
     * Contexts for one context id, keyed by the password they were created with, so old and new
     * credentials can coexist while defunct ones drain.
     */
    private static final class ContextByPassword {
        // map key: passwords
        private final Map<String, LdapConnectionContext> contexts =
                new ConcurrentHashMap<String, LdapConnectionContext>();

        private LdapConnectionContext getByPassword(String password) {
            return contexts.get(password);
        }

        // synchronized by parent
        private void addContext(LdapConnectionContext context) {
            // A context with the same password replaces the earlier entry in the map.
            contexts.put(context.getPassword(), context);
        }

        private void removeContext(LdapConnectionContext context) {
            contexts.remove(context.getPassword());
        }

        private Collection<LdapConnectionContext> getContexts() {
            return contexts.values();
        }
    }

    private final ContextCache cache = new ContextCache();
    /**
     * One thread runs every delayed defunct-context deletion for this manager.
     */
    private final ScheduledExecutorService defunctContextSweeper = Executors
            .newSingleThreadScheduledExecutor();
    private final KerberosRealmManager kerberosRealmManager =
            KerberosRealmManager.KerberosRealmManagerFactory.create();

    public LdapConnectionContext getLdapContext(String domainFqdn, String bindPrincipal,
                                                String password,
                                                LdapConnectionSpec.ConnectionType connType) throws LdapException {
        // Passes the empty site rather than null, so no discovery runs, and a cached non-empty
        // site for the same id forces the context to be recreated.
        return getLdapContext(domainFqdn, DEFAULT_DCS, NO_SITE, bindPrincipal, password, connType);
    }

    /**
     * @param site pass in site as null if want to use site discovery
     */
    public LdapConnectionContext getLdapContext(String domainFqdn,
                                                String[] domainControllers,
                                                String site,
                                                String bindPrincipal,
                                                String password,
                                                LdapConnectionSpec.ConnectionType connType) throws LdapException {
        // The id uses the bind principal and not the password, so a password change keeps the id
        // and only the second cache level differs.
        String contextId =
                getLdapContextId(domainFqdn, domainControllers, bindPrincipal, connType);

        LdapConnectionSpec ldapConnSpec =
                new LdapConnectionSpec(domainFqdn, domainControllers, bindPrincipal, password, connType);

        boolean forceRefresh = false;
        // An explicit site wins; if it differs from the cached site (case ignored), or none is
        // cached, any existing context is thrown away.
        if (site != null) {
            if (!site.equalsIgnoreCase(cache.getSite(contextId))) {
                forceRefresh = true;
            }
        } else { // site is null, then use discover site
            site = cache.getSite(contextId);
            if (logger.isTraceEnabled()) {
                logger.trace("Got site: " + site + " from cache for " + contextId);
            }
            // A cached non-empty site is reused; a missing site or an expired empty site triggers
            // discovery, which may itself destroy the cached context when the site changed.
            if (site == null || cache.isSiteRediscoveryRequired(contextId)) {
                site = discoverSite(contextId, ldapConnSpec);
            }
        }

        LdapConnectionContext context = cache.getContext(contextId, password);
        // Replaces a context that was built for another site; the old one is deleted at once
        // instead of going through the defunct delay.
        if (context != null && forceRefresh) {
            destroyContext(contextId, password);
            context = null;
        } // else use the existing context

        // Records the site both on the spec and in the cache before creation, so the new context
        // and later lookups agree on it.
        if (context == null) {
            ldapConnSpec.setSite(site);
            cache.addSite(contextId, site);
            context = createLdapConnectionContext(contextId, ldapConnSpec);
        }

        return context;
    }

    /**
     * Builds the cache key from lowercased domain, normalized DCs, credential and connection type,
     * e.g. "Corp.Local", {"DC2","dc1"}, "user", SASL gives "corp.local-[dc1, dc2]-user-SASL"; with
     * no DCs it gives "corp.local--user-SASL".
     */
    private String getLdapContextId(String domainFqdn,
                                    String[] domainControllers,
                                    String credential,
                                    LdapConnectionSpec.ConnectionType connType) {

        // Construct domain controller portion of the key
        String dcs = "";

        if (!useDefaultDomainControllers(domainControllers)) {
            // Lowercasing and sorting make the key independent of DC order and case, so
            // {"DC2","dc1"} and {"dc1","dc2"} share one context.
            if (domainControllers.length > 1) {

                // Normalize all the domain controllers in the array and sort values for lookup for easy comparison
                String[] normalizedDCs = new String[domainControllers.length];
                for (int i = 0; i < normalizedDCs.length; i++) {
                    normalizedDCs[i] = domainControllers[i].toLowerCase();
                }
                Arrays.sort(normalizedDCs, String.CASE_INSENSITIVE_ORDER);
                dcs = Arrays.deepToString(normalizedDCs);
            } else {
                dcs = domainControllers[0].toLowerCase();
            }
        }

        return domainFqdn.toLowerCase() + "-" + dcs + "-" + credential + "-" + connType.name();
    }

    /**
     * Null or empty both mean the default domain controllers are used.
     */
    static boolean useDefaultDomainControllers(String[] domainControllers) {
        return domainControllers == null || domainControllers.length == 0;
    }

    /*
     * Synchronized on the manager, so the creation of contexts is serialized
     * across all contextIds.
     */
    private synchronized LdapConnectionContext createLdapConnectionContext(String contextId,
                                                                           LdapConnectionSpec ldapConnSpec)
            throws LdapException {
        // Checked again under the manager lock because another thread may have created the context
        // after the caller's unlocked lookup.
        LdapConnectionContext context = cache.getContext(contextId, ldapConnSpec.getPassword());
        if (context != null) {
            // some other thread has already added a new context for this
            // bindPrincipal, use that connection context.
            return context;
        }

        logger.info("Creating LdapConnectionContext " + contextId);
        /*
         * Configure the Kerberos realm before creating the context; it is
         * removed again if the creation fails.
         */
        handleKerberosRealms(contextId, ldapConnSpec);
        // Any failure, including runtime errors, releases this id and password's realm usage
        // before being rethrown, so a failed attempt leaves no registration behind.
        try {
            context = createLdapContext(contextId, ldapConnSpec);
            logger.info("Created LDAP connection context " + context.toString());
        } catch (Throwable t) {
            if (ldapConnSpec.isSasl() && autoGenerateKrb5Conf) {
                kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(
                        ldapConnSpec.getKerberosRealmName(),
                        contextId + ldapConnSpec.getPassword().hashCode());
            }
            throw t;
        }

        // The new context is cached before older ones are marked defunct, so a lookup with the new
        // password finds it straight away.
        cache.addContext(contextId, context);

        // an outdated context for this login user may exist, mark
        // it defunct. Defunct contexts perform existing queries
        // the new one will be shared for new connections
        for (LdapConnectionContext ldapContext : cache.getContextsByContextId(contextId)) {
            // Already-defunct contexts are skipped so each one is scheduled for deletion only
            // once.
            if (ldapContext != context && !ldapContext.isDefunct()) {
                ldapContext.markDefunct();
                DefunctContextDeleter deleter = new DefunctContextDeleter(this, ldapContext);
                // schedule defunct cache purge
                TimeSpan ttl = (TimeSpan) ConfigManager
                        .getProperty(NamedConfigKey.AD_LDAP_DEFUNCT_CONTEXT_TTL);
                /*
                 * delete defunct context from the cache and release its Kerberos realm
                 */
                defunctContextSweeper
                        .schedule(deleter, ttl.getSeconds(), TimeUnit.SECONDS);
            }
        }
        logger.info("Added LdapConnectionContext " + contextId);
        return context;
    }

    /**
     * Does nothing for simple binds; for SASL it either reloads a manual krb5.conf once or
     * registers the realm for this context id.
     */
    private void handleKerberosRealms(String contextId, LdapConnectionSpec ldapConnSpec) throws LdapException {
        if (ldapConnSpec.isSasl()) {
            if (!autoGenerateKrb5Conf) {
                //use manually generated krb5.conf
                if (!isManualKrb5Loaded) {
                    KerberosConfig.reloadKrb5Config();
                    isManualKrb5Loaded = true;
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Manually provided krb5.conf. Skipped reloading krb5.conf for " + contextId);
                    }
                }
            } else {
                kerberosRealmManager.addKerberosRealmIfNecessary(ldapConnSpec, contextId);
            }
        }

    }

    /**
     * Marks the cached context defunct and deletes it at once; deletion errors are logged and
     * dropped, so the caller continues as if it had succeeded.
     */
    private synchronized void destroyContext(String contextId, String password) {
        LdapConnectionContext context = cache.getContext(contextId, password);
        if (context != null) {
            context.markDefunct();

            DefunctContextDeleter deleter = new DefunctContextDeleter(this, context);
            try {
                deleter.deleteDefunctContext();
            } catch (LdapException ex) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Exception while trying to destroy the connection context for " + context.getContextId(), ex);
                }
                logger.warn("Ignoring exception while trying to destroy the connection context for " + context.getContextId());
            }
        }
    }

    /*
     * Synchronized on the manager, so site discovery is serialized across
     * all contextIds.
     */
    private synchronized String discoverSite(String contextId, LdapConnectionSpec ldapConnSpec) {
        // Read again under the lock because another thread may have finished discovery while this
        // one waited.
        String site = cache.getSite(contextId);
        boolean rediscovery = false;
        boolean siteChanged = false;
        boolean singleConnContextCreated = false;
        LdapConnectionContext connContext = null;

        if (site != null) {
            // Check we need to start discovery again or return
            // the existing site name.
            if (!cache.isSiteRediscoveryRequired(contextId)) {
                return site;
            }
            rediscovery = true;
            // On rediscovery the existing context for this password is reused for the queries
            // instead of opening a separate one.
            connContext = cache.getContext(contextId, ldapConnSpec.getPassword());
        }

        // Starts as the old site, so if discovery fails before finding a name, the finally block
        // stores the old site again with a new timestamp.
        String newsiteName = site;

        // With a manually provided krb5.conf and custom domain controllers,
        // site discovery is skipped.
        if (!autoGenerateKrb5Conf && !useDefaultDomainControllers(ldapConnSpec.getDomainControllers())) {
            return NO_SITE;
        }

        // Let's start the site discovery code block.
        logger.info((rediscovery ? "Re-" : "") + "Discovering site for " + contextId);
        try {
            // Create connection context if not created yet.
            if (connContext == null) {
                // Same realm preparation and rollback on failure as in
                // createLdapConnectionContext, but for the single-connection context.
                handleKerberosRealms(contextId, ldapConnSpec);
                try {
                    connContext = createSingleLdapConnectionContext(contextId, ldapConnSpec);
                    singleConnContextCreated = true;
                    logger.info(
                            "Created Single LDAP connection context " + connContext.toString());
                } catch (Throwable t) {
                    // Remove the Kerberos realm again if it is no longer used.
                    if (ldapConnSpec.isSasl() && autoGenerateKrb5Conf) {
                        kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(
                                ldapConnSpec.getKerberosRealmName(),
                                contextId + ldapConnSpec.getPassword().hashCode());
                    }
                    throw t;
                }
                // Cached so that destroyContext in the finally block can find it by id and
                // password and delete it.
                cache.addContext(contextId, connContext);
            }

            LdapClient ldapClient = LdapSubsystem.getLdapClient();
            LdapConnection connection = ldapClient.getConnection(connContext);
            newsiteName = getSiteName(contextId, connection);

            logger.info((rediscovery ? "Re-" : "") + "Dicovered site: " + newsiteName + " for " + contextId);
            // Compared with case ignored, so a change only in case does not count as a different
            // site.
            siteChanged = !StringUtils.equalsIgnoreCase(site, newsiteName);

            return newsiteName;
        } catch (SocketException e) {
            logger.warn("Unable to query the network interfaces." + contextId);
            return NO_SITE;
        } catch (LdapException ex) {
            if (logger.isDebugEnabled()) {
                logger.debug("Exception while discovering site for " + contextId, ex);
            }
            logger.warn("Exception while discovering site for  " + contextId);
            return NO_SITE;
        } finally {
            // Rediscovery updates the cache here on both success and failure; a first discovery
            // leaves caching to getLdapContext.
            if (rediscovery) {
                cache.addSite(contextId, newsiteName);
            }
            // A single-connection context made only for discovery is always removed, and a reused
            // context is removed when the site changed, so getLdapContext will rebuild it for the
            // new site.
            if (connContext != null && (siteChanged || singleConnContextCreated)) {
                // Destroy the context.
                destroyContext(contextId, ldapConnSpec.getPassword());
            }
        }
    }

    /**
     * Finds the subnet objects under the configuration naming context, picks the narrowest one
     * holding a local IPv4 address, follows its siteObject DN and returns that site's cn; each
     * missing or ambiguous step yields the empty site.
     */
    private String getSiteName(String contextId, LdapConnection connection)
            throws LdapException, SocketException {
        String configurationNamingContext = connection.getConfigurationNameContext();
        String subnetBaseDN = SUBNET_RDN + configurationNamingContext;

        LdapSearchResult results = connection.search(subnetBaseDN, LdapSearchFilter.SUBNET);

        // Enumeration fails with SocketException, which discoverSite turns into the empty site.
        List<NetworkInterface> netInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

        LdapSearchResultEntry entry = findOptimalLdapSearchResultEntry(results, netInterfaces);

        if (entry == null) {
            logger.warn("Host not in any specified subnets.");
            return NO_SITE;
        }
        String subnetAddress = entry.getAttribute(AttributeDef.cn).getValue();
        logger.info("Fetching site using best matched subnet {}.", subnetAddress);

        LdapAttributeValue siteAttrVal = entry.getAttribute(AttributeDef.siteObject);
        if (siteAttrVal == null) {
            logger.warn("Unspecified site object for matching subnet (" + entry.getAttribute(AttributeDef.cn).getValue()
                    + "). Ignoring invalid configuration for " + contextId);
            return NO_SITE;
        }

        String siteDN = siteAttrVal.getValue();

        LdapSearchResult siteResults = connection.searchBase(siteDN, LdapSearchFilter.ALL);
        // The base search must return exactly one entry; zero or several are both treated as bad
        // configuration.
        if (siteResults.getSize() != 1) {
            logger.warn("Unexpected number of site(" + siteResults.getSize()
                    + ") found. Ignoring invalid configuration for " + contextId);
            return NO_SITE;
        } else {
            LdapSearchResultEntry result = siteResults.getEntries().get(0);
            return result.getAttribute(AttributeDef.cn).getValue();
        }
    }

    private LdapSearchResultEntry findOptimalLdapSearchResultEntry(LdapSearchResult results,
                                                                   List<NetworkInterface> netInterfaces) {
        LdapSearchResultEntry ldapSearchResultEntry = null;
        long minAddressCount = Integer.MAX_VALUE;
        for (LdapSearchResultEntry entry : results.getEntries()) {
            String subnetAddress = entry.getAttribute(AttributeDef.cn).getValue();
            if (isHostInSubnet(subnetAddress, netInterfaces)) {
                SubnetUtils subnetUtils = new SubnetUtils(subnetAddress);
                SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
                logger.trace("Host is in subnet {}", subnetAddress);

                if (minAddressCount > subnetInfo.getAddressCountLong()) {
                    ldapSearchResultEntry = entry;
                    minAddressCount = subnetInfo.getAddressCountLong();
                }
            }
        }
        return ldapSearchResultEntry;
    }

    /**
     * Checks only non-loopback IPv4 addresses of the given interfaces; a subnet string SubnetUtils
     * cannot parse, such as an IPv6 CIDR, makes the constructor throw and is treated as not
     * matching.
     */
    private boolean isHostInSubnet(String subnetAddress, List<NetworkInterface> netInterfaces) {
        try {
            SubnetUtils subnetUtils = new SubnetUtils(subnetAddress);
            SubnetUtils.SubnetInfo subnetInfo = subnetUtils.getInfo();
            for (NetworkInterface netInterface : netInterfaces) {
                Enumeration<InetAddress> ipAddr = netInterface.getInetAddresses();
                while (ipAddr.hasMoreElements()) {
                    InetAddress inetAddress = ipAddr.nextElement();
                    String address = inetAddress.getHostAddress();
                    if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(address)) {
                        if (subnetInfo.isInRange(address)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (IllegalArgumentException ex) {
            // Ignore IPV6 subnet while matching with the local IP.
            logger.warn("Ignoring IPV6 subnets while matching host IP. SubnetAddress=" + subnetAddress);
            return false;
        }
    }

    /**
     * Removes a defunct context from the cache, releases its Kerberos realm when
     * krb5.conf is auto-generated, and destroys the context. Runs on the sweeper
     * after the defunct context TTL, or directly from {@code destroyContext}.
     */
    private static final class DefunctContextDeleter implements Runnable {

        /**
         * Gives access to the manager's private cache and realm manager.
         */
        private final LdapConnectionContextManager contextManager;
        private final LdapConnectionContext context;

        private DefunctContextDeleter(LdapConnectionContextManager contextManager,
                                      LdapConnectionContext context) {
            this.contextManager = contextManager;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                deleteDefunctContext();
            } catch (Exception e) {
                logger.error("Unable to delete defunct conext ", e);
            }
        }

        /**
         * Order matters: the cache entry goes first so no new lookup can return the context, then
         * the realm usage recorded under id plus password hash is released, and only then is the
         * context destroyed.
         */
        private void deleteDefunctContext() throws LdapException {
            String contextId = context.getContextId();

            // remove the context from the cache
            contextManager.cache.removeContext(contextId, context);

            if (autoGenerateKrb5Conf) {
                contextManager.kerberosRealmManager.deleteKerberosRealmIfNoLongerUsed(
                        context.getConnectionSpec().getKerberosRealmName(),
                        contextId + context.getPassword().hashCode());
            }

            context.destroy();

            logger.info("Deleted LdapConnectionContext " + contextId);
        }
    }
}
