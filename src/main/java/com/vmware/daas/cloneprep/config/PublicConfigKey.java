package com.vmware.daas.cloneprep.config;

import com.vmware.daas.cloneprep.common.CPInvalidConfigPropertyException;

/**
 * Keys to named configuration properties that are public. All properties are intended for external
 * user (i.e., external caller of CLP APIs)
 */
public enum PublicConfigKey implements ConfigKey {
    // Enable the cloneprep service to automatically generate the kerberos configuration file
    AD_AUTO_GENERATE_KRB5_CONF,

    // Enable DC reordering on primary DC failure
    AD_REORDER_ON_FAILOVER,

    // Tear down the service on the last VC teardown
    TEARDOWN_ON_LAST_VC,

    // Disable referrals in Kerberos auth
    KRB5_DISABLE_REFERRALS;

    /**
     * Get a ConfigKey object from its string representation
     */
    public static PublicConfigKey fromString(String keyString)
            throws CPInvalidConfigPropertyException {
        // Matches the exact, case-sensitive constant name. An unknown name becomes
        // CPInvalidConfigPropertyException with the original cause kept.
        try {
            return valueOf(keyString);
        } catch (IllegalArgumentException e) {
            throw new CPInvalidConfigPropertyException(keyString,
                    null,
                    "Invalid public config key " + keyString, e);
        }
    }
}
