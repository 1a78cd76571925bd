/*
 * Describes a hardware EC private key by its token, its curve parameters, and type and usage
 * attributes, all fixed at construction and read through getters.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.ECParameterSpec;
import java.security.spec.KeySpec;

/**
 * Key specification of an EC private key held by the hardware: its key token (or label), its curve and
 * its hardware attributes.
 */
public class ECPrivateHWKeySpec implements KeySpec {
    private final byte[] token;
    private final ECParameterSpec params;
    private final ECHWKeyAttributes attributes;

    public ECPrivateHWKeySpec(byte[] token, ECParameterSpec params, byte keyType, byte keyUsage) {
        // The token is copied on the way in and again on the way out, so changes to the caller's
        // array cannot alter the spec; null stays null.
        this.token = token == null ? null : token.clone();
        this.params = params;
        this.attributes = new ECHWKeyAttributes(keyType, keyUsage);
    }

    public byte[] getToken() {
        return token == null ? null : token.clone();
    }

    public ECParameterSpec getParams() {
        return params;
    }

    public ECHWKeyAttributes getAttributes() {
        return attributes;
    }
}
