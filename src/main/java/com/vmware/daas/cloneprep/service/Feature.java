/*
 * Gives each feature a distinct single bit, from 0x1 to 0x1000, so a set of features fits in one
 * BigInteger and membership is a bitwise AND.
 */
package com.vmware.daas.cloneprep.service;

import java.math.BigInteger;

public enum Feature {
    COMPUTE_POLICY(new BigInteger("1", 16)),
    EDRS(new BigInteger("2", 16)),
    DISABLE_HA_DRS(new BigInteger("4", 16)),
    DISABLE_METHODS(new BigInteger("8", 16)),
    CBRC(new BigInteger("10", 16)),
    DISABLE_ALARM(new BigInteger("20", 16)),
    CREATE_IN_DC_ROOT_FOLDER(new BigInteger("40", 16)),
    SPBM_RW(new BigInteger("80", 16)),
    MODE_A(new BigInteger("100", 16)),
    MODE_B(new BigInteger("200", 16)),
    SINGLE_NODE_VSAN(new BigInteger("400", 16)),
    SPACE_RECLAMATION(new BigInteger("800", 16)),
    SKIP_KMSERVER_VERIFICATION(new BigInteger("1000", 16)),
    ;

    BigInteger fValue;
    
    Feature(BigInteger fValue) {
        this.fValue = fValue;
    }

    /**
     * Example: MODE_B is 0x200 and GENERAL's set is 0xBFC; their AND is 0x200, which is non-zero,
     * so the result is true, while COMPUTE_POLICY gives 0 and false.
     */
    public boolean isSupported(BigInteger featureSet) {
        return !(BigInteger.ZERO.equals(this.fValue.and(featureSet)));
    }
    
    public static BigInteger getDefaultFeatureSet() {
        return Deployment.GENERAL.getFeatureSet();
    }
}
