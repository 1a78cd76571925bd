/*
 * Asks a PKCS#11 RSA private key for its device token, and either reports whether one exists or
 * returns it as a string.
 */
package com.ibm.crypto.hdwrCCA.provider;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.nio.charset.StandardCharsets;

/**
 * Access to the device key token that the PKCS#11 provider holds for a sensitive RSA private key, so the
 * RSA signatures can use that key on the cryptographic hardware.
 */
final class PKCS11KeyAccess {
    private PKCS11KeyAccess() {
    }

    /** Whether the key hands over a device key token. */
    static boolean canUseKey(PKCS11RSAPrivateKey key) {
        return key.getKeyToken() != null;
    }

    /** The key's device key token as ISO-8859-1 text (one char per byte), or null if it holds none. */
    static String getKeyToken(PKCS11RSAPrivateKey key) {
        byte[] token = key.getKeyToken();
        // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so encoding the string
        // with that charset gives back the original bytes.
        return token == null ? null : new String(token, StandardCharsets.ISO_8859_1);
    }
}
