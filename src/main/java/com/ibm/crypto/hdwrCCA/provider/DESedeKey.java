/*
 * Builds triple-DES keys from a clear key, whose length is checked here, or from a token or label
 * in a caller-given format with an optional paired external token. The fromCkdsEntry pair
 * validates a label with checkLabel, then builds the key in LABEL_FORMAT, with or without the
 * paired token.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * A triple-DES key: in clear, as a hardware key token, or as the label of a token in the hardware's key store.
 */
public final class DESedeKey extends SymmetricHWKey {
    private static final long serialVersionUID = 1L;

    /** A clear key of 16 or 24 bytes. */
    public DESedeKey(byte[] clearKey) throws InvalidKeyException {
        super(check(clearKey));
    }

    /** A key token or a 64-byte label, in the format given. */
    public DESedeKey(String format, byte[] tokenOrLabel) throws InvalidKeyException {
        super(format, tokenOrLabel, null);
    }

    /** A key token or a 64-byte label with its paired external token, in the format given. */
    public DESedeKey(String format, byte[] token, byte[] pairedExternalToken) throws InvalidKeyException {
        super(format, token, pairedExternalToken);
    }

    /**
     * Accepts 16 or 24 bytes only; null or any other length throws before the superclass is
     * reached.
     */
    private static byte[] check(byte[] clearKey) throws InvalidKeyException {
        if (clearKey == null || (clearKey.length != 16 && clearKey.length != 24)) {
            throw new InvalidKeyException("a triple-DES key has 16 or 24 bytes");
        }
        return clearKey;
    }

    /** The key stored under the 64-byte label. */
    public static DESedeKey fromCkdsEntry(byte[] label) throws InvalidKeyException {
        // Delegates with a null paired token.
        return fromCkdsEntry(label, null);
    }

    /** The key stored under the 64-byte label, with its paired external token. */
    public static DESedeKey fromCkdsEntry(byte[] label, byte[] paired) throws InvalidKeyException {
        // checkLabel runs first, so a bad label throws before construction.
        return new DESedeKey(SymmetricKeyConstants.LABEL_FORMAT, checkLabel(label), paired);
    }

    @Override
    public String getAlgorithm() {
        return "DESede";
    }
}
