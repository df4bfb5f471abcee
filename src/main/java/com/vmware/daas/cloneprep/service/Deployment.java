/*
 * Names each deployment profile and fixes its feature set as a bitwise OR of Feature bit values.
 * It also builds a reverse lookup from a feature set to the names of every profile sharing it, and
 * Feature takes GENERAL's set as its default.
 */
package com.vmware.daas.cloneprep.service;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum Deployment {
    /**
     * Example: the OR of these nine bits is 0xBFC, which main prints as 3068.
     */
    GENERAL(Feature.DISABLE_HA_DRS.fValue.or(Feature.DISABLE_METHODS.fValue.or(Feature.CBRC.fValue.or(Feature.DISABLE_ALARM.fValue.or(Feature.CREATE_IN_DC_ROOT_FOLDER.fValue.or(Feature.SPBM_RW.fValue.or(Feature.MODE_A.fValue.or(Feature.MODE_B.fValue.or(Feature.SPACE_RECLAMATION.fValue))))))))),
    AWS(Feature.COMPUTE_POLICY.fValue.or(Feature.EDRS.fValue.or(Feature.SPBM_RW.fValue.or(Feature.MODE_A.fValue.or(Feature.MODE_B.fValue.or(Feature.SINGLE_NODE_VSAN.fValue.or(Feature.SKIP_KMSERVER_VERIFICATION.fValue))))))),
    AZURE(Feature.DISABLE_ALARM.fValue.or(Feature.MODE_B.fValue.or(Feature.CREATE_IN_DC_ROOT_FOLDER.fValue.or(Feature.SKIP_KMSERVER_VERIFICATION.fValue)))),    
    DELLEMC(Feature.COMPUTE_POLICY.fValue.or(Feature.SPBM_RW.fValue.or(Feature.MODE_A.fValue.or(Feature.MODE_B.fValue)))),
    /**
     * This expression and the next one are identical, so both names share one key in
     * deploymentMap; the value is 0x3FC.
     */
    GOOGLE(Feature.DISABLE_HA_DRS.fValue.or(Feature.DISABLE_METHODS.fValue.or(Feature.CBRC.fValue.or(Feature.DISABLE_ALARM.fValue.or(Feature.CREATE_IN_DC_ROOT_FOLDER.fValue.or(Feature.SPBM_RW.fValue.or(Feature.MODE_A.fValue.or(Feature.MODE_B.fValue)))))))),
    ORACLE(Feature.DISABLE_HA_DRS.fValue.or(Feature.DISABLE_METHODS.fValue.or(Feature.CBRC.fValue.or(Feature.DISABLE_ALARM.fValue.or(Feature.CREATE_IN_DC_ROOT_FOLDER.fValue.or(Feature.SPBM_RW.fValue.or(Feature.MODE_A.fValue.or(Feature.MODE_B.fValue)))))))),
    ;
    
    private BigInteger featureSet;
    
    private Deployment(BigInteger featureSet) { 
        this.featureSet = featureSet;
    }
    
    public BigInteger getFeatureSet() {
        return featureSet;
    }
    
    /**
     * Keyed by BigInteger, whose equals and hashCode compare by value, so an equal number built
     * elsewhere finds the entry.
     */
    private static final Map<BigInteger, List<String>> deploymentMap = new HashMap<>();
    // set the deployment map with the static initializer during load of the Enum.
    static {
        // Collects a list of names per set rather than one name, because two constants share a
        // set; each list keeps declaration order.
        for(Deployment deployment: values()) {
            if(!deploymentMap.containsKey(deployment.featureSet)) {
                deploymentMap.put(deployment.featureSet, new ArrayList<String>());
            }
            
            deploymentMap.get(deployment.featureSet).add(deployment.name());
        }
    }
    
    /**
     * Returns null for a set no constant uses, for example GENERAL's set with one more bit added.
     */
    public static List<String> getDeploymentType(BigInteger featureSet) {
        return deploymentMap.get(featureSet);
    }
    
    // main function to print out all the deployments supported and their respective featureSets for sanity check.
    public static void main(String[] args) {
        System.out.println("Deployment\tfeatureSet");
        for (Deployment dType : values()) {
            System.out.println(dType.name() + "\t\t" + dType.featureSet);
        }
    }
}
