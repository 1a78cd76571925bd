/*
 * Carries a DSA private key's token or label, its domain parameters and its key type as a KeySpec.
 * The byte array is copied on the way in and on the way out.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.spec.DSAParameterSpec;
import java.security.spec.KeySpec;

/**
 * A DSA private key on the cryptographic hardware: its key token or label, its domain parameters and its
 * key type.
 */
public class DSAPrivateHWKeySpec implements KeySpec {
    private final byte[] token;
    private final DSAParameterSpec params;
    private final byte keyType;

    public DSAPrivateHWKeySpec(byte[] token, DSAParameterSpec params, byte keyType) {
        // A null token throws NullPointerException here; the clone keeps later changes to the
        // caller's array out of the spec.
        this.token = token.clone();
        this.params = params;
        this.keyType = keyType;
    }

    /** The key token or label. */
    public byte[] getLabel() {
        return token.clone();
    }

    public DSAParameterSpec getDSAParamSpec() {
        return params;
    }

    /** The key's hardware attributes (DSA keys have usage 3). */
    public DSAKeyHWAttributes getAttributes() {
        // A new attributes object on every call, with the key type as given and the usage fixed.
        return new DSAKeyHWAttributes(keyType, (byte) 3);
    }
}
