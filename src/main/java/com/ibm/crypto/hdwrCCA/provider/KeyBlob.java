/*
 * Keeps two token byte arrays and copies them in and out, so holders cannot change the stored
 * tokens; a null argument fails at the clone with NullPointerException.
 */
package com.ibm.crypto.hdwrCCA.provider;

/**
 * A generated key pair as the hardware returns it: the operational key token and its paired token
 * (the same key enciphered under a key-encrypting key).
 */
final class KeyBlob {
    private final byte[] token;
    private final byte[] pairedToken;

    KeyBlob(byte[] token, byte[] pairedToken) {
        this.token = token.clone();
        this.pairedToken = pairedToken.clone();
    }

    byte[] getToken() {
        return token.clone();
    }

    byte[] getPairedToken() {
        return pairedToken.clone();
    }
}
