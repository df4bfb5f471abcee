/*
 * Serves one fixed JAAS login configuration: the entries given to the constructor are returned
 * only for the name they were registered under.
 */
package com.vmware.daas.cloneprep.ldap.krb5;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

public class DynamicConfiguration extends Configuration {
    private final String configName;
    private final AppConfigurationEntry[] configEntries;

    public DynamicConfiguration(String configName,
            AppConfigurationEntry[] configEntries) {
        this.configName = configName;
        this.configEntries = configEntries;
    }

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String configName) {
        // An exact, case-sensitive match returns the stored array; any other name gives null.
        return configName.equals(this.configName) ? this.configEntries : null;
    }

    @Override
    public void refresh() {
        // nothing to do
    }
}
