/*
 * Shared constants: Windows registry key paths built from one name, a global mutex name, a
 * certificate thumbprint length, an integrated-authentication username marker and a length limit.
 */
package com.vmware.daas.cloneprep.common.util;

/**
 * Define constants
 *
 */
public class Constants {
    // Registry
    public static final String COMPANY_NAME = "VMware, Inc.";
    public static final String COMPANY_REGISTRY_PATH = "SOFTWARE\\" + Constants.COMPANY_NAME;
    /**
     * Wow6432Node is the registry branch that 64-bit Windows uses for 32-bit programs' view of
     * SOFTWARE.
     */
    public static final String COMPANY_REGISTRY_PATH_32_BIT = "SOFTWARE\\Wow6432Node\\" + Constants.COMPANY_NAME;

    public static final String SIM_SERVICE_MUTEX_NAME = "Global\\{19347fa2-6c21-43f5-9854-ad696a8a3fc4}";

    public static final int CERTIFICATE_THUMBPRINT_LEN = 40;

    public static final String INTEGRATED_AUTHENTICATION_USERNAME = "*";

    public static final int OLD_USER_NAME_MAX_LEN = 300;
}
