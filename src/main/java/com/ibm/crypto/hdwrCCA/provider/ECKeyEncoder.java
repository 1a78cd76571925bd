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
    /** Room for the largest key-pair token. */
    private static final int MAX_TOKEN = 8192;
    /** Start of the X.509 encoding in a public-key token. */
    private static final int PUBLIC_KEY_OFFSET = 8;

    private ECKeyEncoder() {
    }

    /** The public key of the key pair stored under the label (key-pair store read, public key extract). */
    static ECPublicKey decodePublic(byte[] label) throws InvalidKeySpecException {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        HIKM hikm = new HIKM();
        try {
            hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
            byte[] token = new byte[MAX_TOKEN];
            hikm.CSNDKRRJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                label, length, token);
            check(rc, rs, "no key pair is stored under the label");
            hikmNativeInteger publicLength = new hikmNativeInteger(MAX_TOKEN);
            byte[] publicToken = new byte[MAX_TOKEN];
            hikm.CSNDPKXJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
                length, token, publicLength, publicToken);
            check(rc, rs, "the public key could not be extracted");
            return new ECPublicKey(Arrays.copyOfRange(publicToken, PUBLIC_KEY_OFFSET, publicLength.getValue()));
        } catch (IllegalArgumentException | IOException | InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage(), e);
        }
    }

    /**
     * The external private key token of d and Q (key token build, ECC-PAIR; key values: the field size in
     * bits, the 2-byte lengths of d and Q, then d and Q = 04 || X || Y).
     */
    static byte[] encodePrivate(ECPublicKeySpec publicKey, ECPrivateKeySpec privateKey, ECHWKeyAttributes attributes)
            throws InvalidKeyException {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        try {
            int bits = privateKey.getParams().getCurve().getField().getFieldSize();
            byte[] d = unsigned(privateKey.getS());
            byte[] q = ECParameters.encodePoint(publicKey.getW(), publicKey.getParams().getCurve());
            byte[] keyValues = new byte[6 + d.length + q.length];
            putNumber(keyValues, 0, bits);
            putNumber(keyValues, 2, d.length);
            putNumber(keyValues, 4, q.length);
            System.arraycopy(d, 0, keyValues, 6, d.length);
            System.arraycopy(q, 0, keyValues, 6 + d.length, q.length);
            hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
            byte[] token = new byte[MAX_TOKEN];
            new HIKM().CSNDPKBJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
                Crypto.keywords("ECC-PAIR"), new hikmNativeInteger(keyValues.length), keyValues,
                new hikmNativeInteger(0), new byte[0], length, token);
            check(rc, rs, "the EC private key token could not be built");
            return Arrays.copyOf(token, length.getValue());
        } catch (IllegalArgumentException | IOException e) {
            throw new InvalidKeyException(e.getMessage(), e);
        }
    }

    private static void check(hikmNativeInteger rc, hikmNativeInteger rs, String message) throws IOException {
        if (rc.getValue() != 0) {
            throw new IOException(message + " (return code " + rc.getValue() + ", reason code " + rs.getValue()
                + ")");
        }
    }

    private static void putNumber(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
