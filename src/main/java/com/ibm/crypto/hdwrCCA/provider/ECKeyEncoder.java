/*
 * Converts EC keys between Java key specs and hardware key tokens through KeyPairUtils.
 * decodePublic reads the public token stored under a label and wraps the bytes after
 * PUBLIC_KEY_OFFSET as an ECPublicKey. encodePrivate turns a private value and its public point
 * into a token. Both map lower-level failures onto checked key exceptions.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

/**
 * Moves EC keys to and from the hardware's key tokens: the public key of a key pair stored under a
 * label, and the external private key token of a private value and its public point.
 */
final class ECKeyEncoder {
    private ECKeyEncoder() {
    }

    /** The public key of the key pair stored under the label (key-pair store read, public key extract). */
    static ECPublicKey decodePublic(byte[] label) throws InvalidKeySpecException {
        try {
            byte[] publicToken = new KeyPairUtils().storedPublicKeyToken(label);
            // The bytes before PUBLIC_KEY_OFFSET are dropped, and only the rest is parsed as the
            // public key.
            return new ECPublicKey(Arrays.copyOfRange(publicToken, KeyPairUtils.PUBLIC_KEY_OFFSET, publicToken.length));
        } catch (IllegalArgumentException | JCECCARuntimeException | InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    /** The external private key token of d and Q = 04 || X || Y (key token build, ECC-PAIR). */
    static byte[] encodePrivate(ECPublicKeySpec publicKey, ECPrivateKeySpec privateKey, ECHWKeyAttributes attributes)
            throws InvalidKeyException {
        try {
            // The field size in bits, such as 256 for secp256r1 or 521 for secp521r1, is passed
            // with the values.
            int bits = privateKey.getParams().getCurve().getField().getFieldSize();
            byte[] q = ECParameters.encodePoint(publicKey.getW(), publicKey.getParams().getCurve());
            // The encoded point is read as an unsigned integer, so its leading 04 byte stays in
            // the value handed to keyValues.
            return new KeyPairUtils().keyToken("ECC-PAIR",
                KeyPairUtils.keyValues(bits, privateKey.getS(), new BigInteger(1, q)));
        } catch (IllegalArgumentException | IOException e) {
            // IOException from encoding the point and IllegalArgumentException both become
            // InvalidKeyException.
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }
}
