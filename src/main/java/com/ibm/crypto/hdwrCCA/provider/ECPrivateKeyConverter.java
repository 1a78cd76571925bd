/*
 * Recovers a software EC private key from a type 2 key. It checks the external token's header
 * bytes, reads the big-endian length of d and copies d out. It then wraps d with the key's curve
 * in SoftwareKey, whose getEncoded hands the key to the SunEC factory for a PKCS#8 encoding.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;

/**
 * Turns an EC private key held as an external key token back into a software key: the private value d
 * read from the token, with the key's curve.
 */
final class ECPrivateKeyConverter {
    private ECPrivateKeyConverter() {
    }

    /**
     * The private value of an external-token key (type 2). The token holds the private key section
     * (0x20) at 8: curve type, p length in bits, d length (2 bytes), d.
     */
    static SoftwareKey convert(ECPrivateHWKey key) throws InvalidKeyException {
        if (key.getType() != 2) {
            throw new InvalidKeyException("only keys held as external key tokens can be converted");
        }
        byte[] token = key.getExternalKeyToken();
        // At least 14 bytes are needed to reach the two length bytes at 12 and 13.
        if (token == null || token.length < 14 || (token[0] & 0xFF) != 0x1E || token[8] != 0x20) {
            throw new InvalidKeyException("not an external EC private key token");
        }
        // For token[12] = 0x00 and token[13] = 0x20, dLength is 32, so the token must then hold at
        // least 46 bytes.
        int dLength = ((token[12] & 0xFF) << 8) | (token[13] & 0xFF);
        if (token.length < 14 + dLength) {
            throw new InvalidKeyException("EC private key token too short");
        }
        byte[] d = new byte[dLength];
        System.arraycopy(token, 14, d, 0, dLength);
        // Signum 1 reads d as unsigned, so a first byte of 0x80 or more still gives a positive
        // value.
        return new SoftwareKey(new BigInteger(1, d), key.getParams());
    }

    /** A software EC private key. */
    static final class SoftwareKey extends ECPrivateKeySpec implements java.security.interfaces.ECPrivateKey {
        private static final long serialVersionUID = 1L;

        SoftwareKey(BigInteger s, ECParameterSpec params) {
            super(s, params);
        }

        @Override
        public String getAlgorithm() {
            return "EC";
        }

        @Override
        public String getFormat() {
            return "PKCS#8";
        }

        /** The PKCS #8 encoding, as the JDK's EC provider writes it; null if it cannot. */
        @Override
        public byte[] getEncoded() {
            try {
                // The key is itself an ECPrivateKeySpec, so it can be passed to generatePrivate. A
                // missing provider or a rejected value yields null.
                return KeyFactory.getInstance("EC", "SunEC").generatePrivate(this).getEncoded();
            } catch (GeneralSecurityException e) {
                return null;
            }
        }
    }
}
