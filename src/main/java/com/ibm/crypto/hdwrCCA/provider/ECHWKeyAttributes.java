/*
 * Holds an EC key's type and usage, both checked once in the constructor. Every instance therefore
 * carries one of the three listed types and one of the two usages.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidParameterException;

/**
 * The hardware attributes of an EC key: its type (0 key label, 1 internal key token, 2 external key
 * token) and its usage (3 or 4).
 */
public final class ECHWKeyAttributes implements KeyHWAttributes {
    private static final long serialVersionUID = 1L;

    static final byte DEFAULT_USAGE = 4;

    private final byte keyType;
    private final byte keyUsage;

    /**
     * Both checks run before any field is set, so type 3 or usage 0, for example, throw and no
     * out-of-range instance exists.
     */
    public ECHWKeyAttributes(byte keyType, byte keyUsage) throws InvalidParameterException {
        if (keyType != 0 && keyType != 1 && keyType != 2) {
            throw new InvalidParameterException("key type " + keyType + " is not 0, 1 or 2");
        }
        if (keyUsage != 3 && keyUsage != 4) {
            throw new InvalidParameterException("key usage " + keyUsage + " is not 3 or 4");
        }
        this.keyType = keyType;
        this.keyUsage = keyUsage;
    }

    @Override
    public byte getKeyType() {
        return keyType;
    }

    @Override
    public byte getKeyUsage() {
        return keyUsage;
    }
}
