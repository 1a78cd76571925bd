/*
 * Builds DES keys from an 8-byte clear key checked here or from a token or label in a caller-given
 * format, with no paired external token. fromCkdsEntry checks a label and tags it LABEL_FORMAT.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * A DES key: in clear, as a hardware key token, or as the label of a token in the hardware's key store.
 */
public final class DESKey extends SymmetricHWKey {
    private static final long serialVersionUID = 1L;

    /** A clear key of 8 bytes. */
    public DESKey(byte[] clearKey) throws InvalidKeyException {
        super(check(clearKey));
    }

    /** A key token or a 64-byte label, in the format given. */
    public DESKey(String format, byte[] tokenOrLabel) throws InvalidKeyException {
        super(format, tokenOrLabel, null);
    }

    /**
     * Null and any length but 8 throw InvalidKeyException before the superclass is called.
     */
    private static byte[] check(byte[] clearKey) throws InvalidKeyException {
        if (clearKey == null || clearKey.length != 8) {
            throw new InvalidKeyException("a DES key has 8 bytes");
        }
        return clearKey;
    }

    /** The key stored under the 64-byte label. */
    public static DESKey fromCkdsEntry(byte[] label) throws InvalidKeyException {
        return new DESKey(SymmetricKeyConstants.LABEL_FORMAT, checkLabel(label));
    }

    @Override
    public String getAlgorithm() {
        return "DES";
    }
}
