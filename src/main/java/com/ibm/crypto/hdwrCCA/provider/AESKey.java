/*
 * Builds AES keys either from a clear key, whose length is checked here, or from a token or label
 * in a caller-given format with an optional paired external token. All the bytes are held by
 * SymmetricHWKey. fromCkdsEntry validates a label with checkLabel and tags it with LABEL_FORMAT.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;

/**
 * An AES key: in clear, as a hardware key token, or as the label of a token in the hardware's key store.
 */
public final class AESKey extends SymmetricHWKey {
    private static final long serialVersionUID = 1L;

    /** A clear key of 16, 24 or 32 bytes. */
    public AESKey(byte[] clearKey) throws InvalidKeyException {
        super(check(clearKey));
    }

    /** A key token or a 64-byte label, in the format given. */
    public AESKey(String format, byte[] tokenOrLabel) throws InvalidKeyException {
        super(format, tokenOrLabel, null);
    }

    /** A key token or a 64-byte label with its paired external token, in the format given. */
    public AESKey(String format, byte[] token, byte[] pairedExternalToken) throws InvalidKeyException {
        super(format, token, pairedExternalToken);
    }

    /**
     * Null and any length other than 16, 24 or 32 throw before the superclass sees the key, so an
     * empty array fails too.
     */
    private static byte[] check(byte[] clearKey) throws InvalidKeyException {
        if (clearKey == null || (clearKey.length != 16 && clearKey.length != 24 && clearKey.length != 32)) {
            throw new InvalidKeyException("an AES key has 16, 24 or 32 bytes");
        }
        return clearKey;
    }

    /** The key stored under the 64-byte label. */
    public static AESKey fromCkdsEntry(byte[] label) throws InvalidKeyException {
        return fromCkdsEntry(label, null);
    }

    /** The key stored under the 64-byte label, with its paired external token. */
    public static AESKey fromCkdsEntry(byte[] label, byte[] paired) throws InvalidKeyException {
        // checkLabel runs before construction, so a bad label throws before the superclass is
        // called; paired may be null.
        return new AESKey(SymmetricKeyConstants.LABEL_FORMAT, checkLabel(label), paired);
    }

    @Override
    public String getAlgorithm() {
        return "AES";
    }
}
