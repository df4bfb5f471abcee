/*
 * Parses a comma-separated policy string into a set of policy constants and answers whether given
 * behaviours are on; ALL turns on every behaviour, and NONE on its own turns them all off.
 */
package com.vmware.daas.cloneprep.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

public enum ComputePolicy {
    // policies that control specific behaviours
    ALL("all"), 
    DISABLE_VMOTION("disable_vmotion"),
    SCALE_IN_POLICY("scale_in_policy"),
    NONE("none");

    private String policyName;
    
    /**
     * These sets are returned as they are, so every blank, ALL or NONE-only call hands back the
     * same instance, and a change to it would show in later results.
     */
    private static final Set<ComputePolicy> NO_POLICIES = new HashSet<>(Arrays.asList(NONE));
    private static final Set<ComputePolicy> ALL_POLICIES = new HashSet<>(Arrays.asList(ALL));
    
    ComputePolicy(String policyName) { 
        this.policyName = policyName;
    }
    
    /**
     * Example: " Disable_vMotion, none " splits to {disable_vmotion, none}, matches
     * DISABLE_VMOTION and NONE, then NONE is dropped because another policy is present. Unknown
     * tokens are ignored, so "foo" yields an empty set.
     */
    public static Set<ComputePolicy> getComputePolicies(String policiesList) {
        Set<ComputePolicy> result = new HashSet<>();
        // Null or blank input means every behaviour is on.
        if (policiesList == null || policiesList.trim().isEmpty()) {
            return ALL_POLICIES;
        }
        
        // trim the spaces from the string and then split it to produce an array of policies
        Set<String> policies = Arrays.stream(policiesList.trim().split(",")).map(policy -> policy.trim()).map(policy -> policy.toLowerCase()).collect(Collectors.toSet());
        
        for(ComputePolicy cp: values()) {
            if(policies.contains(cp.policyName)) {
                result.add(cp);
            }
        }
        
        if (result.contains(ALL)) {
            return ALL_POLICIES;
        } else if (result.contains(NONE)) {
            if (result.size() == 1) {
                return NO_POLICIES;
            } else {
                result.remove(NONE);
            }
        }
        
        return result;
    }
    
    /**
     * An empty set counts as enabled, since only NONE turns this off.
     */
    public static boolean isEnabled(Set<ComputePolicy> policies) {
        return policies != null && !policies.contains(NONE);
    }
    
    public static boolean isDisableVmotionEnabled(Set<ComputePolicy> policies) {
        return policies != null && (policies.contains(ALL) || policies.contains(DISABLE_VMOTION));
    }
    
    public static boolean isScaleInEnabled(Set<ComputePolicy> policies) {
        return policies != null && (policies.contains(ALL) || policies.contains(SCALE_IN_POLICY));
    }
}
