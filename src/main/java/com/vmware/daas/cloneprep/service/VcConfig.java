/*
 * Data types for reaching a VC: a connection id holding the endpoint and user name, and a
 * connection spec that adds the password, an optional certificate thumbprint and its algorithm,
 * compute policies, a feature set and two flags. Many request specs in this package embed a
 * VcConnectionSpec. Each new spec starts its featureSet from Deployment.GENERAL's feature set.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;
import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlOptional;
import com.vmware.daas.cloneprep.common.util.Thumbprint;

import java.math.BigInteger;
import java.util.Set;

/**
 * Configuration of the vCenter server that the service manages.
 * 
 */
@VmodlDataClass
public class VcConfig {

    public static class VcConnectionId {
        public String urlEndPoint;
        public String userName;

        @Override
        public String toString() {
            // Prints only the endpoint; userName is left out of the string.
            return "VcConnectionId [urlEndPoint=" + urlEndPoint + "]";
        }
    }

    public static class VcConnectionSpec {
        public VcConnectionId         vcConnId;
        public String                 password;
        @VmodlOptional(reason="Optional if the VC certificate is valid.")
        public String                 sslCertThumbprint;
        @VmodlOptional(reason="Optional, as it is required only if sslCertThumbprint is set.")
        public Thumbprint.Algorithm   sslCertThumbprintAlgo;
        @VmodlOptional(reason="Optional, ALL if not passed.")
        public Set<ComputePolicy>     computePolicies;
        /** The vCenter FeatureSet bitmask from vCenter or a vCloud deployment. */
        @VmodlOptional
        public BigInteger              featureSet = Deployment.GENERAL.getFeatureSet();
        /**
         * A boxed Boolean with no initializer, so it is null when unset, unlike
         * instantCloneDebugEnabled, which starts as false.
         */
        @VmodlOptional
        public Boolean                 parentsDisabled;
        @VmodlOptional
        public Boolean                 instantCloneDebugEnabled = false;
   }
}
