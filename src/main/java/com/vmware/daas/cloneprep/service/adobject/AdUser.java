/*
 * Directory user record with name fields and an account state of enabled or disabled.
 */
package com.vmware.daas.cloneprep.service.adobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public class AdUser extends AdBaseObject {
    public enum AccountState {
        ENABLED,
        DISABLED;
    }

    /**
     * This is an enum reference, so it may be null as well as either value.
     */
    public AccountState state;
    public String logonName;
    public String displayName;
    public String firstName;
    public String lastName;

}
