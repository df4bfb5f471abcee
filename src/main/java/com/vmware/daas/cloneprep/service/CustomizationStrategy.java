/*
 * Maps a guest customization spec to a strategy constant that carries a numeric code, and parses
 * constant names back, falling back to UNKNOWN.
 */
package com.vmware.daas.cloneprep.service;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

@VmodlDataClass
public enum CustomizationStrategy {
    UNKNOWN(0),
    CLONEPREP(1),
    SYSPREP(2),
    SYSPREP_DOMAIN_JOIN(3);

    private final int value;

    CustomizationStrategy(int value) {
        this.value = value;
    }
    
    public String getStringValue() {
    	return Integer.toString(value);
    }
    
    /**
     * Matches constant names such as "SYSPREP", not the numeric text from getStringValue, so "2"
     * or null both end in UNKNOWN through the catch.
     */
    public static CustomizationStrategy fromString(String str) {
    	CustomizationStrategy strategy = null;
    	try {
    		strategy = CustomizationStrategy.valueOf(str);
    	} catch (Exception e) {
    		strategy = UNKNOWN;
    	}
    	return strategy;
    }

    public static CustomizationStrategy determineCustomizationStrategy(GuestCustomizationSpec guestCustSpec) {
        if (guestCustSpec == null)
            return UNKNOWN;

        if (guestCustSpec.custType.equals(GuestCustomizationSpec.CloneCustomizationType.CLONEPREP))
            return CLONEPREP;

        // Any spec whose type is not CLONEPREP is a sysprep kind; the join type then picks the
        // domain-join variant.
        return (guestCustSpec.joinType.equals(GuestCustomizationSpec.DomainJoinType.MICROSOFT_SYSPREP) ? SYSPREP_DOMAIN_JOIN : SYSPREP);
    }
}
