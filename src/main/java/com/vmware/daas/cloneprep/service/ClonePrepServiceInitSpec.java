/*
 * Carries the settings passed to service initialization: an optional free-form string map, a
 * client identifier, an out-of-band AD flag, a list of connection specs, and optional client
 * cipher-suite and protocol settings.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;

import java.util.List;
import java.util.Map;

@VmodlDataClass
public class ClonePrepServiceInitSpec {
    public static enum ClonePrepMode {
        NGVC,
        VES
    }

    @VmodlOptional(reason = "Currently there's no specific config parameters identified.")
    public Map<String, String> initMap;

    public String clientUUID;

    public boolean outOfBandAdOperation;

    /**
     * Defaults to NGVC, so a caller that never sets the mode gets that value.
     */
    public ClonePrepMode clonePrepMode = ClonePrepMode.NGVC;

    public List<VcConfig.VcConnectionSpec> vcConnectionSpecList;

    @VmodlOptional
    public String[] clientCipherSuites;

    @VmodlOptional
    public String[] clientSecureProtocols;
    
    @VmodlOptional
    public String clientPreferredProtocol;
}
