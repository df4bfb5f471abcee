/*
 * Tracks which Kerberos realms LDAP connection contexts use, and keeps the krb5 configuration file
 * in step with them. Each known realm holds its name, domain FQDN, the KDC SRV records found
 * through DNS when it was first added, and a concurrent set of the context keys using it. Adding a
 * context either joins an existing realm, or looks up KDCs, rewrites the file with every realm
 * plus the new one, and then records it. Deleting drops a context and, once a realm has no users
 * left, removes the realm and rewrites the file.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import com.vmware.daas.cloneprep.common.util.Assert;
import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.ldap.LdapConnectionSpec;
import com.vmware.daas.cloneprep.ldap.LdapException;
import com.vmware.daas.cloneprep.ldap.dns.DnsLookup;
import com.vmware.daas.cloneprep.ldap.dns.DnsSrvRecord;
import com.vmware.vdi.logger.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class KerberosRealmManager {

    /**
     * One realm entry; its set of context keys decides when the realm can be dropped.
     */
    static class Realm {
        private final String realmName;
        private final String domainFqdn;
        private final List<DnsSrvRecord> kdcs;
        /**
         * A set view over a ConcurrentHashMap, so membership checks and updates are thread-safe on
         * their own.
         */
        private final Set<String> usedInLdapConnectionContext = Collections
                .newSetFromMap(new ConcurrentHashMap<String, Boolean>());;

        private Realm(String realmName, String domainFqdn, List<DnsSrvRecord> kdcSrvRecords) {
            this.realmName = realmName;
            this.domainFqdn = domainFqdn;
            this.kdcs = kdcSrvRecords;
        }

        String getRealmName() {
            return realmName;
        }

        String getDomainFqdn() {
            return domainFqdn;
        }

        List<DnsSrvRecord> getKdcs() {
            return kdcs;
        }

        /**
         * Asserts that the key is not already present, so each context key can join a realm only
         * once.
         */
        private void addLdapConnectionContext(String ldapConnectionContextId) {
            Assert.that(!usedInLdapConnectionContext.contains(ldapConnectionContextId),
                    "LdapConnectionContext " + ldapConnectionContextId + " is already added for realm " + realmName,
                    new Object[0]);
            usedInLdapConnectionContext.add(ldapConnectionContextId);
        }

        /**
         * Asserts that the key is present before removing it.
         */
        private void removeLdapConnectionContext(String ldapConnectionContextId) {
            Assert.that(usedInLdapConnectionContext.contains(ldapConnectionContextId),
                    "relam " + realmName + " is not used in LdapConnectionContext " + ldapConnectionContextId,
                    new Object[0]);
            usedInLdapConnectionContext.remove(ldapConnectionContextId);
        }

        private boolean isNoLongerUsed() {
            return usedInLdapConnectionContext.isEmpty();
        }
    }

    private static final Logger logger = Logger.getLogger(KerberosRealmManager.class);

    /**
     * Realms by name. A realm is put here only after a context has joined it, and is removed once
     * its last context leaves.
     */
    private final Map<String, Realm> knownRealms = new ConcurrentHashMap<String, Realm>();

    public static class KerberosRealmManagerFactory {
        public static KerberosRealmManager create() {
            return ClassLoadingUtil.createInstance(KerberosRealmManager.class);
        }
    }

    /**
     * Synchronized with deletion, so the map and the config file change together. A known name
     * only registers the context; an unknown name triggers the DNS lookup and file rewrite.
     */
    public synchronized void addKerberosRealmIfNecessary(LdapConnectionSpec connSpec, String ldapContextId) throws LdapException {
        String realmName = connSpec.getKerberosRealmName();

        Realm realm = knownRealms.get(realmName);

        if (realm != null) {
            // The key registered is the context id followed by the decimal hashCode of the spec's
            // password.
            realm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());
            return;
        }

        addKerberosRealm(connSpec, ldapContextId);
    }

    public synchronized void deleteKerberosRealmIfNoLongerUsed(String realmName, String ldapContextId)
            throws LdapException {
        Realm realm = knownRealms.get(realmName);

        // An unknown realm name is an error, not a no-op.
        if (realm == null) {
            throw new LdapException("No such realm " + realmName);
        }

        realm.removeLdapConnectionContext(ldapContextId);

        if (realm.isNoLongerUsed()) {
            knownRealms.remove(realmName);

            // The rewrite comes after the map removal, so the dropped realm is left out. While a
            // realm still has users, the file is not touched.
            KerberosConfig.refreshKrb5ConfigFile(knownRealms.values());
        }
    }

    /**
     * KDCs come from a DNS SRV lookup on the spec's domain FQDN and site, using the configured DNS
     * provider URLs.
     */
    private void addKerberosRealm(LdapConnectionSpec connSpec, String ldapContextId) throws LdapException {
        String dnsProviderUrls = ConfigManager.getProperty(NamedConfigKey.AD_DNS_PROVIDER_URL);
        List<DnsSrvRecord> kdcSrvRecords = DnsLookup.getInstance().lookupKDCs(connSpec.getDomainFqdn(),
                connSpec.getSite(), dnsProviderUrls);

        String realmName = connSpec.getKerberosRealmName();
        Realm newRealm = new Realm(realmName, connSpec.getDomainFqdn(), kdcSrvRecords);
        newRealm.addLdapConnectionContext(ldapContextId + connSpec.getPassword().hashCode());

        // The file is written from a copy holding the known realms plus the new one. The map is
        // updated only after refreshKrb5ConfigFile returns, so if that call throws, the realm is
        // not recorded and a later call starts over.
        List<Realm> allRealms = new ArrayList<>();
        allRealms.addAll(knownRealms.values());
        allRealms.add(newRealm);

        KerberosConfig.refreshKrb5ConfigFile(allRealms);

        knownRealms.put(realmName, newRealm);
    }
}
