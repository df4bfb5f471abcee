/*
 * Maps each provisioning scheme to the label string used for it in text form.
 */
package com.vmware.daas.cloneprep.service;

public enum ProvisioningScheme {
    LINKED("ModeB"),
    SMART("Smart"),
    INSTANT("ModeA"); // ModeA - instant clone

    private final String lcProv;

    ProvisioningScheme(String lcProv) {
        this.lcProv = lcProv;
    }

    /**
     * Returns the label, not the constant name, so LINKED prints as ModeB and
     * getProvisioningScheme(x.toString()) gives back x.
     */
    public String toString() {
        return lcProv;
    }

    /**
     * Matches labels ignoring case, and unknown or null input falls back to SMART. For example,
     * modea gives INSTANT, but Linked gives SMART.
     */
    public static ProvisioningScheme getProvisioningScheme(String lcProv) {
        for (ProvisioningScheme prov : values()) {
            if (prov.lcProv.equalsIgnoreCase(lcProv)) {
                return prov;
            }
        }
        return ProvisioningScheme.SMART;
    }
}
