/*
 * Holds shared AD constants: the description text for created accounts, and two separately
 * constructed default AdConnectionSpec instances, which are distinct objects.
 */
package com.vmware.daas.cloneprep.ad;

import com.vmware.daas.cloneprep.service.AdConfig.AdConnectionSpec;

/**
 * Collection of constants related to AD
 */
public class AdUtil {

   public static final String CREATE_AD_DESCRIPTION = "Account created for VMware Instant Clone.";

   public static final AdConnectionSpec UNKNOWN_AD_ACCT_SPEC = new AdConnectionSpec();

   public static final AdConnectionSpec UNMANAGED_AD_ACCT_SPEC = new AdConnectionSpec();
}
