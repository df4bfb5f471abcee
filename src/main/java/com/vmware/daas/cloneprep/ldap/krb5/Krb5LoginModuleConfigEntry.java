/*
 * Builds a JAAS entry for the JDK Krb5LoginModule with control flag REQUIRED, whose options are
 * filled in afterwards through chained setters. Each setter writes into the same map that was
 * passed to the superclass constructor. Boolean options are stored as the strings true or false.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

public class Krb5LoginModuleConfigEntry extends AppConfigurationEntry {
    private static final String DEFAULT_LOGIN_MODULE_NAME = "com.sun.security.auth.module.Krb5LoginModule";

    private static final LoginModuleControlFlag DEFAULT_CONTROL_FLAG = LoginModuleControlFlag.REQUIRED;

    private static final String KLM_TRUE = "true";
    private static final String KLM_FALSE = "false";

    private static final String KLM_DEBUG = "debug";
    private static final String KLM_REFRESH_KRB5_CONFIG = "refreshKrb5Config";
    private static final String KLM_DO_NOT_PROMPT = "doNotPrompt";
    private static final String KLM_KEYTAB = "keyTab";
    private static final String KLM_PRINCIPAL = "principal";
    private static final String KLM_STORE_KEY = "storeKey";
    private static final String KLM_TICKET_CACHE = "ticketCache";
    private static final String KLM_USE_KEYTAB = "useKeyTab";
    private static final String KLM_USE_TICKET_CACHE = "useTicketCache";

    /**
     * The same map handed to the superclass; the setters change it in place.
     */
    private final Map<String, String> options;

    /**
     * Private, so entries are made only through create().
     */
    private Krb5LoginModuleConfigEntry(String loginModuleName, LoginModuleControlFlag controlFlag,
            Map<String, String> options) {
        super(loginModuleName, controlFlag, options);
        this.options = options;
    }

    /**
     * Starts with an empty option map, so the module's own defaults apply until a setter adds a
     * key.
     */
    public static Krb5LoginModuleConfigEntry create() {
        HashMap<String, String> options = new HashMap<String, String>();
        Krb5LoginModuleConfigEntry kc = new Krb5LoginModuleConfigEntry(DEFAULT_LOGIN_MODULE_NAME,
                DEFAULT_CONTROL_FLAG, options);
        return kc;
    }

    public Krb5LoginModuleConfigEntry setDebug(boolean value) {
        return setBooleanOption(KLM_DEBUG, value);
    }

    public Krb5LoginModuleConfigEntry setRefreshkrb5Config(boolean value) {
        return setBooleanOption(KLM_REFRESH_KRB5_CONFIG, value);
    }

    public Krb5LoginModuleConfigEntry setDoNotPrompt(boolean value) {
        return setBooleanOption(KLM_DO_NOT_PROMPT, value);
    }

    /**
     * Setting a keytab file also sets useKeyTab to true. A later setUseKeyTab(false) replaces that
     * value.
     */
    public Krb5LoginModuleConfigEntry setKeyTab(String keyTabFilename) {
        options.put(KLM_KEYTAB, keyTabFilename);
        setUseKeyTab(true);
        return this;
    }

    public Krb5LoginModuleConfigEntry setPrincipal(String principal) {
        options.put(KLM_PRINCIPAL, principal);
        return this;
    }

    public Krb5LoginModuleConfigEntry setStoreKey(boolean value) {
        return setBooleanOption(KLM_STORE_KEY, value);
    }

    /**
     * Setting a ticket cache file also sets useTicketCache to true, in the same way as setKeyTab.
     */
    public Krb5LoginModuleConfigEntry setTicketCache(String filename) {
        options.put(KLM_TICKET_CACHE, filename);
        setUseTicketCache(true);
        return this;
    }

    public Krb5LoginModuleConfigEntry setUseKeyTab(boolean value) {
        return setBooleanOption(KLM_USE_KEYTAB, value);
    }

    public Krb5LoginModuleConfigEntry setUseTicketCache(boolean value) {
        return setBooleanOption(KLM_USE_TICKET_CACHE, value);
    }

    /**
     * Public, so options without a dedicated setter can still be set. For example,
     * setBooleanOption("debug", true) puts the string "true" under debug, replacing any earlier
     * value.
     */
    public Krb5LoginModuleConfigEntry setBooleanOption(String key, boolean value) {
        options.put(key, value ? KLM_TRUE : KLM_FALSE);
        return this;
    }
}
