/*
 * Base data class that pairs an AD connection with the computer account's identity; the create,
 * move and reset specs extend it.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

@VmodlDataClass
public class AdComputerAccountSpec {
    public static class AccountIdentitySpec {
        public String  accountName;
        /**
         * A primitive boolean, so it is false when left out.
         */
        @VmodlOptional
        public boolean isLinuxVm;
    }

    public AdConfig.AdConnectionSpec adConnSpec;
    public AccountIdentitySpec       accountIdentitySpec;
}
