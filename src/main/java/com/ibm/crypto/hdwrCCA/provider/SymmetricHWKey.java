/*
 * Holds one symmetric key in one of three forms fixed at construction: clear bytes, a hardware
 * token, or a label. The clear flag decides what getToken returns. The format string alone decides
 * whether getLabelString decodes the bytes. The subclasses for each algorithm supply the length
 * checks and the format.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import javax.crypto.SecretKey;

/**
 * What the AES, DES and triple-DES keys share: the key in clear, as a hardware key token, or as the label
 * of a token in the hardware's key store; a key generated as a pair also carries the paired external token.
 * Every array is copied in and out.
 */
abstract class SymmetricHWKey implements SecretKey {
    private static final long serialVersionUID = 1L;

    private final String format;
    /** The clear key, the token or the 64-byte label. */
    private final byte[] key;
    /**
     * True only from the clear-key constructor; while it is set getToken returns null, which is
     * how storeInCkds tells a clear key apart and refuses it.
     */
    private final boolean clear;
    private final byte[] pairedExternalToken;

    /** A clear key, whose length the subclass has checked. */
    SymmetricHWKey(byte[] clearKey) {
        this.format = SymmetricKeyConstants.CLEAR_FORMAT;
        this.key = clearKey.clone();
        this.clear = true;
        this.pairedExternalToken = null;
    }

    /** A key token or a 64-byte label with its paired external token (or null), in the format given. */
    SymmetricHWKey(String format, byte[] token, byte[] pairedExternalToken) throws InvalidKeyException {
        // Both null and empty are refused; the format and the paired token are not checked here.
        if (token == null || token.length == 0) {
            throw new InvalidKeyException("no key token or label");
        }
        this.format = format;
        this.key = token.clone();
        this.clear = false;
        // The paired token is optional: null stays null rather than becoming an empty array.
        this.pairedExternalToken = pairedExternalToken == null ? null : pairedExternalToken.clone();
    }

    /** Refuses a label that is not 64 bytes long. */
    static byte[] checkLabel(byte[] label) throws InvalidKeyException {
        if (label == null || label.length != 64) {
            throw new InvalidKeyException("a key label has 64 bytes");
        }
        return label;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public byte[] getEncoded() {
        // Every form returns its stored bytes here (the clear key, the token or the label), and
        // extractKeyValue relies on this to read a label.
        return key.clone();
    }

    /** The token or label; null for a clear key. */
    public byte[] getToken() {
        return clear ? null : key.clone();
    }

    /** The label without its padding, for a key in label form; else null. */
    public String getLabelString() {
        // After decoding, trim drops leading and trailing characters at or below U+0020, so
        // padding that decodes to spaces is removed.
        return SymmetricKeyConstants.LABEL_FORMAT.equals(format)
            ? new String(key, CharsetConstants.CHARSET).trim() : null;
    }

    public byte[] getPairedExternalToken() {
        return pairedExternalToken == null ? null : pairedExternalToken.clone();
    }

    /** The key-check setting is not kept: nothing reads it. */
    public void setKeyCheck(boolean keyCheck) {
    }
}
