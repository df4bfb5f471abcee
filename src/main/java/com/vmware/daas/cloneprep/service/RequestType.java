/*
 * The kinds of request that a RequestProgress can report, from PRIME through INTERNAL.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public enum RequestType {
    PRIME, UNPRIME, ACTIVATE, PROVISION, FINALIZE, DELETE, RESYNC, POWEROFF,
    SHUTDOWN, RESTART, INTERNAL
}
