/*
 * Builds UnboundID LDAP connection pools and single connections from a connection spec and an
 * ordered list of servers. Both paths read the referral and connect/response timeout settings from
 * ConfigManager into synchronous-mode connection options. They pick a GSSAPI bind when the spec is
 * SASL and a simple bind otherwise. Pools connect through a failover server set and are created
 * with one extra attempt after a JAAS login failure, and only the configured-size pool also gets a
 * background health check. UnboundID failures are turned into the application's LdapException
 * types by UbidExceptionUtil.
 */
package com.vmware.daas.cloneprep.ldap.ubid;

import com.unboundid.ldap.sdk.BindRequest;
import com.unboundid.ldap.sdk.FailoverServerSet;
import com.unboundid.ldap.sdk.GetEntryLDAPConnectionPoolHealthCheck;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPConnectionOptions;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.vmware.daas.cloneprep.common.util.TimeSpan;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.LdapServer;
import com.vmware.vdi.logger.Logger;

import java.util.List;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang3.time.StopWatch;

public class UbidConnectionPool {

    private static final Logger logger = Logger.getLogger(UbidConnectionPool.class);

    /**
     * Canonical class name of the JDK's default file-based JAAS Configuration; the retry path
     * resets the configuration only when the installed one is of some other class.
     */
    private static final String CONFIG_FILE_CLASS = "sun.security.provider.ConfigFile";

    /**
     * Pool sized from configuration, with the background health check turned on.
     */
    static LDAPConnectionPool createConnectionPool(String connPoolName, LdapConnectionSpec connSpec, List<LdapServer> ldapServers)
            throws LdapException {
        int connPoolInitialSize = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_CONNECTION_POOL_INITIAL_SIZE);
        int connPoolMaxSize = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_CONNECTION_POOL_MAX_SIZE);
        return createConnectionPool(connPoolName, connSpec, ldapServers, connPoolInitialSize, connPoolMaxSize, true);
    }

    /**
     * Pool of exactly one connection (initial and maximum size 1) that gets no health check.
     */
    static LDAPConnectionPool createSingleConnectionPool(String connPoolName, LdapConnectionSpec connSpec, List<LdapServer> ldapServers)
            throws LdapException {
        return createConnectionPool(connPoolName, connSpec, ldapServers, 1, 1, false);
    }

    /**
     * Shared by both pool factories; only the sizes and the health-check flag differ between them.
     */
    private static LDAPConnectionPool createConnectionPool(String connPoolName, LdapConnectionSpec connSpec,
            List<LdapServer> ldapServers, int connPoolInitialSize, int connPoolMaxSize, boolean startHealthCheck)
            throws LdapException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating LDAP connection pool " + connPoolName);
        }
        LDAPConnectionOptions connOpts = new LDAPConnectionOptions();
        boolean followReferrals = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_FOLLOW_REFERRALS);
        TimeSpan connectTimeout = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_CONNECT_TIMEOUT);
        TimeSpan responseTimeout = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_RESPONSE_TIMEOUT);
        // In synchronous mode each connection reads its responses on the calling thread instead of
        // a background reader thread.
        connOpts.setUseSynchronousMode(true);
        connOpts.setFollowReferrals(followReferrals);
        connOpts.setConnectTimeoutMillis(connectTimeout.getMilliSeconds());
        connOpts.setResponseTimeoutMillis(responseTimeout.getMilliSeconds());

        // Parallel arrays where index i holds the host and port of the i-th server; the failover
        // set tries servers in this list order.
        String[] addresses = new String[ldapServers.size()];
        int[] ports = new int[ldapServers.size()];
        for (int i = 0; i < ldapServers.size(); i++) {
            LdapServer ldapServer = ldapServers.get(i);
            addresses[i] = ldapServer.getHostName();
            ports[i] = ldapServer.getPort();
        }
        FailoverServerSet serverSet = new FailoverServerSet(addresses, ports, connOpts);
        if (logger.isDebugEnabled()) {
            logger.debug("AD reorder on failover is set to "
                    + ConfigManager.getProperty(PublicConfigKey.AD_REORDER_ON_FAILOVER));
        }
        // When true, the server set may reorder its list after a failover so that later attempts
        // start with a server that was reached.
        serverSet.setReOrderOnFailover((Boolean) ConfigManager.getProperty(PublicConfigKey.AD_REORDER_ON_FAILOVER));

        try {
            BindRequest bindRequest;
            if (connSpec.isSasl()) {
                bindRequest = UbidUtil.createGSSAPIBindRequest(connSpec.getBindPrincipal(), connSpec.getPassword());
            } else {
                bindRequest = new SimpleBindRequest(connSpec.getBindPrincipal(), connSpec.getPassword());
            }
            // The timing covers the whole creation, including a second attempt after a login
            // failure, and feeds only the debug log.
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            LDAPConnectionPool connPool = getLdapConnectionPoolWithRetry(serverSet, bindRequest,
                    connPoolInitialSize, connPoolMaxSize);
            stopWatch.stop();
            if (logger.isDebugEnabled()) {
                logger.debug("Elapsed time for creating LDAP connection pool: " + stopWatch.getTime() + "ms");
            }
            // The name is applied after creation because the pool constructor takes none.
            connPool.setConnectionPoolName(connPoolName);
            if (startHealthCheck) {
                setupConnPoolHealthCheck(connPool);
            }
            logger.info("Created LDAP connection pool " + connPoolName + " with max connection pool size="
                    + connPoolMaxSize);
            return connPool;
        } catch (LDAPException e) {
            // Any UnboundID failure here, including one raised while building the GSSAPI bind
            // request, leaves as an LdapException subtype.
            throw UbidExceptionUtil.toLdapException("unable to create connection pool", e);
        }
    }

    /**
     * Creates the pool; on a login failure with a non-default JAAS configuration installed,
     * resets the configuration and tries once more.
     */
    private static LDAPConnectionPool getLdapConnectionPoolWithRetry(FailoverServerSet serverSet,
            BindRequest bindRequest, int connPoolInitialSize, int connPoolMaxSize) throws LDAPException {
        // Holds the first failure so that it, rather than a later one, is rethrown when no retry
        // is made.
        LDAPException ldapEx = null;
        try {
            return new LDAPConnectionPool(serverSet, bindRequest, connPoolInitialSize, connPoolMaxSize);
        } catch (LDAPException e) {
            ldapEx = e;
            // Only a failure whose direct cause is a JAAS LoginException qualifies for the retry;
            // every other failure is rethrown unchanged.
            if (ldapEx.getCause() instanceof LoginException) {
                logger.warn("LoginException while creating LdapConnectionPool: " + ldapEx.getCause().getMessage());
                Configuration config = Configuration.getConfiguration();
                // The default file-based configuration is left alone, so the retry happens only
                // when some other Configuration is installed.
                if (config != null
                        && !CONFIG_FILE_CLASS.equalsIgnoreCase(config.getClass().getCanonicalName())) {
                    logger.warn("Configuration of type " + config.getClass() + ". Will reset and try again");
                    // Setting null makes the next Configuration.getConfiguration call load the
                    // default configuration again.
                    Configuration.setConfiguration(null);
                    // This second attempt is not caught, so its own LDAPException propagates
                    // instead of the first one.
                    return new LDAPConnectionPool(serverSet, bindRequest, connPoolInitialSize, connPoolMaxSize);
                }
            }
            throw ldapEx;
        }
    }

    /**
     * Unlike the pools, this binds to the first listed server only, with no failover to the
     * others.
     */
    static LDAPConnection createSingleConnection(String connName, LdapConnectionSpec connSpec,
            List<LdapServer> ldapServers) throws LdapException {
        if (logger.isDebugEnabled()) {
            logger.debug("Creating single LDAP connection for " + connName);
        }
        LDAPConnectionOptions connOpts = new LDAPConnectionOptions();
        boolean followReferrals = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_FOLLOW_REFERRALS);
        TimeSpan connectTimeout = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_CONNECT_TIMEOUT);
        TimeSpan responseTimeout = ConfigManager.getProperty(NamedConfigKey.AD_LDAP_RESPONSE_TIMEOUT);
        connOpts.setUseSynchronousMode(true);
        connOpts.setFollowReferrals(followReferrals);
        connOpts.setConnectTimeoutMillis(connectTimeout.getMilliSeconds());
        connOpts.setResponseTimeoutMillis(responseTimeout.getMilliSeconds());

        try {
            BindRequest bindRequest;
            if (connSpec.isSasl()) {
                bindRequest = UbidUtil.createGSSAPIBindRequest(connSpec.getBindPrincipal(), connSpec.getPassword());
            } else {
                bindRequest = new SimpleBindRequest(connSpec.getBindPrincipal(), connSpec.getPassword());
            }
            // The check comes after the bind request is built; the LdapException it throws is not
            // caught by the LDAPException handler below and propagates as is.
            if (ldapServers.size() == 0) {
                throw new LdapException("Empty domain controllers list for " + connName);
            }
            LdapServer ldapServer = ldapServers.get(0);
            LDAPConnection connection = new LDAPConnection(connOpts, ldapServer.getHostName(), ldapServer.getPort());
            // A failed bind raises LDAPException, which the handler below converts.
            connection.bind(bindRequest);
            logger.info("Created single LDAP connection to " + ldapServer.toString() + " for " + connName);
            return connection;
        } catch (LDAPException e) {
            throw UbidExceptionUtil.toLdapException("unable to create connection ", e);
        }
    }

    private static void setupConnPoolHealthCheck(LDAPConnectionPool connPool) {
        // Background checks run every 30000 ms (30 s); the same 30000 ms is the longest response
        // time the check's read may take.
        connPool.setHealthCheckIntervalMillis(30000L);
        // Background-only check that reads the root DSE
        GetEntryLDAPConnectionPoolHealthCheck healthChecker = new GetEntryLDAPConnectionPoolHealthCheck("", 30000L,
                false, false, false, true, false);
        connPool.setHealthCheck(healthChecker);
    }
}
