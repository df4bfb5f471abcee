package com.vmware.daas.cloneprep.ldap;

import com.vmware.daas.cloneprep.common.util.ClassLoadingUtil;
import com.vmware.daas.cloneprep.config.ConfigManager;
import com.vmware.daas.cloneprep.config.NamedConfigKey;
import com.vmware.daas.cloneprep.config.PublicConfigKey;
import com.vmware.daas.cloneprep.ldap.krb5.KerberosConfig;
import com.vmware.daas.cloneprep.ldap.ubid.UbidLdapClient;

/**
 * The interface that exposes AD access to other modules which needs to query AD or update AD.
 * Implementation using UBID Sdk is UbidLdapClient
 */
public class LdapSubsystem {

	/**
	 * 
	 * Providers of the LdapClient implementation
	 * 
	 */
	public static enum SdkProvider {
		/**
		 * The client is created once, when the enum class loads, and the same instance is shared
		 * by every caller.
		 */
		UBID(ClassLoadingUtil.createInstance(UbidLdapClient.class));
		
		private final LdapClient ldapClient;
		
		private SdkProvider(LdapClient ldapClient) {
			this.ldapClient = ldapClient;
		}
		
		private LdapClient getLdapClient() {
			return this.ldapClient;
		}
	}
	
	/**
	 * Reads both keys from configuration; referrals are only turned off when the flag is true,
	 * never turned back on here.
	 */
	public static void initialize() {
		String krbConfigFilePath = (String) ConfigManager.getProperty(NamedConfigKey.AD_LDAP_KERBEROS_CONFIG_FILE_PATH);
		KerberosConfig.setKerberosConfigFileLocation(krbConfigFilePath);
		
		// The cast unboxes the value, so this key must be present and Boolean.
		if ((Boolean) ConfigManager.getProperty(PublicConfigKey.KRB5_DISABLE_REFERRALS)) {
		    KerberosConfig.disableReferrals();
		}
	}
	
	public static LdapClient getLdapClient() {
	    return SdkProvider.UBID.getLdapClient();
	}
	
	/**
	 * return a LdapClient instance using the specified provider's implementation
	 */
	public static LdapClient getldapClient(SdkProvider sdkProvider) {
	    switch (sdkProvider) {
            case UBID:
                return SdkProvider.UBID.getLdapClient();
            // Reachable only if a provider is added to the enum without a case here.
            default:
                throw new IllegalArgumentException("Unsupported LdapSubsystem provider: " + sdkProvider.name());
        }
	}
}
