/*
 * Certificate details together with a success flag and a reason string for the connection check.
 */
package com.vmware.daas.cloneprep.service.vcobject;

import com.vmware.daas.cloneprep.annotations.ngvc2vmodl.VmodlDataClass;

import java.util.Date;
import java.util.List;

@VmodlDataClass
public class VcCertificate extends InventoryBase {
    /**
     * A primitive, so it defaults to false when never set.
     */
    public boolean connectionSuccessful;
    public String reason;

    public String issuedTo;
    public String issuedBy;
    /**
     * validUntil and validAfter bound the validity period as java.util.Date values.
     */
    public Date validUntil;
    public Date validAfter;
    public String subject;
    public String issuer;
    public String serialNumber;
    public int version;
    public String signatureAlgorithm;
    public String publicKeyAlgorithm;
    public String publicKey;
    public String thumbprintAlgorithm;
    /**
     * Two thumbprints are kept: this one with its named algorithm, and a separate vcThumbprint.
     */
    public String thumbprint;
    public String vcThumbprint;
    public List<String> keyUsage;
    public List<String> subjectAlternativeNames;
}
