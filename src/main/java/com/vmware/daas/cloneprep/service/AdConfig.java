/*
 * Data classes that describe how to reach an AD domain. AdConnectionId names the domain, the user
 * and the optional controllers and site. AdConnectionSpec adds the password and the container
 * path. Its encryptionMethod is a boxed Integer, so it stays null when not set.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

/**
 * Configuration of the AD domain that the service manages.
 *
 */
@VmodlDataClass
public class AdConfig {

    /**
     * Identifies the domain and the account but holds no password.
     */
    public static class AdConnectionId {
        public String   fqdn;
        public String   userName;
        @VmodlOptional(reason="Optional, the domain controllers are looked up in DNS if not passed.")
        public String[] domainControllers;
        @VmodlOptional(reason="Optional, no site preference if not passed.")
        public String   site;
    }

    public static class AdConnectionSpec {
        public AdConnectionId adConnId;
        public String         password;
        public String         containerPath;
        /** The msDS-SupportedEncryptionTypes value set on computer accounts. */
        @VmodlOptional
        public Integer        encryptionMethod;
    }
}
