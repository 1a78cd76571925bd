/*
 * Drives the hardware's public-key verbs for RSA, DSA and EC key pairs. A caller configures the
 * instance, then chains createKeyToken, generate and buildKeyPair, each taking the previous return
 * code, so a failure skips later work and reaches buildKeyPair, which throws it. The configured
 * algorithm, attributes and label, and the tokens built along the way, live in instance fields, so
 * the steps must run in that order on one instance. Every verb writes the shared returnCode and
 * reasonCode, which output, check and the exception messages read right after the call they belong
 * to.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

/**
 * Key pairs on the cryptographic hardware. A generator configures the key's size, hardware attributes and
 * label, then builds a skeleton key token (key token build), has the hardware generate the pair into it
 * (key pair generate: enciphered under the master key, or in the clear and then imported), stores it under
 * the label if one is given, and builds the keys from the pair's tokens (public key extract). Also reads a
 * stored pair by its label, imports software private keys and external key tokens, builds the public-key
 * tokens of public keys, and deletes stored pairs.
 *
 * Key types: 0 the key is stored under a label (without a label, the key holds its internal token), 1 the
 * key holds its internal token, 2 the key is generated in the clear and holds its internal and its external
 * token.
 */
public final class KeyPairUtils {
    public enum KeyPairAlgorithm { RSA, DSA, EC }

    /** Room for the largest key-pair token. */
    private static final int MAX_TOKEN = 8192;
    /** Public exponent of generated RSA keys. */
    private static final BigInteger PUBLIC_EXPONENT = RSAKeyGenParameterSpec.F4;
    /** Start of the X.509 encoding in a public-key token. */
    static final int PUBLIC_KEY_OFFSET = 8;

    private final HIKM hikm = new HIKM();
    /**
     * Written by every verb this instance calls, so each step must read them before the next verb
     * overwrites them.
     */
    private final hikmNativeInteger returnCode = new hikmNativeInteger(0);
    private final hikmNativeInteger reasonCode = new hikmNativeInteger(0);

    /**
     * Set by configure. createKeyToken and keyPair switch on it, so calling them before configure
     * fails with NullPointerException on the null enum.
     */
    private KeyPairAlgorithm algorithm;
    private int keyBits;
    private KeyHWAttributes attributes;
    /** The label (64 bytes, blank-padded) the pair is stored under, or null. */
    private byte[] label;
    /**
     * Set only by the DSA configure; createKeyToken reads p, q and g from it.
     */
    private DSAParameterSpec dsaParams;

    /**
     * Set by createKeyToken, and null when the build verb failed.
     */
    private byte[] skeleton;
    /**
     * Set by generate. internalToken is the token under the master key; externalToken is set only
     * for key type 2 and is the clear token before import.
     */
    private byte[] internalToken;
    private byte[] externalToken;

    public KeyPairUtils() {
    }

    /** Settings of an RSA key pair; keyBits may be 0 when the pair is only read by its label. */
    public void configure(int keyBits, java.security.SecureRandom random, RSAKeyHWAttributes attributes,
            byte[] label) {
        settings(KeyPairAlgorithm.RSA, keyBits, attributes, label);
    }

    /** Settings of a DSA key pair with its domain parameters. */
    public void configure(int keyBits, java.security.SecureRandom random, DSAKeyHWAttributes attributes,
            byte[] label, DSAParameterSpec params) throws InvalidParameterException {
        // The size is checked before any field changes, so a refused size leaves the earlier
        // settings as they were.
        checkKeyParameters(keyBits, random, attributes, label, params);
        settings(KeyPairAlgorithm.DSA, keyBits, attributes, label);
        dsaParams = params;
    }

    /** Settings of an EC key pair on the named curve of the family and size; the label is padded. */
    public void configure(ECNamedCurve.CurveType curveType, int keyBits, java.security.SecureRandom random,
            ECHWKeyAttributes attributes, String label) throws InvalidParameterException {
        // A family and size with no named curve is refused before any field changes.
        if (ECNamedCurve.specFor(curveType, keyBits) == null) {
            throw new InvalidParameterException("no " + curveType + " curve of " + keyBits + " bits");
        }
        // The String label is turned into bytes here, and settings then pads it just like the byte
        // labels of the other configures.
        settings(KeyPairAlgorithm.EC, keyBits, attributes, label == null ? null : CharsetConstants.toBytes(label));
    }

    private void settings(KeyPairAlgorithm algorithm, int keyBits, KeyHWAttributes attributes, byte[] label) {
        this.algorithm = algorithm;
        this.keyBits = keyBits;
        this.attributes = attributes;
        this.label = label == null ? null : CharsetConstants.padLabel(label);
    }

    /** Refuses an RSA modulus size the hardware does not support (512 to 4096 bits). */
    public void checkKeyParameters(int keyBits, java.security.SecureRandom random, RSAKeyHWAttributes attributes,
            byte[] label) throws InvalidParameterException {
        // The bounds are inclusive: 512 and 4096 pass, and 4097 is refused.
        if (keyBits < 512 || keyBits > 4096) {
            throw new InvalidParameterException("RSA key size " + keyBits + " is not within 512 to 4096 bits");
        }
    }

    /** Refuses a DSA prime size the hardware does not support (512 to 1024 bits, a multiple of 64). */
    public void checkKeyParameters(int keyBits, java.security.SecureRandom random, DSAKeyHWAttributes attributes,
            byte[] label, DSAParameterSpec params) throws InvalidParameterException {
        // 768 passes (12 × 64). 800 fails because 800 mod 64 is 32. 1088 is a multiple of 64 but
        // above 1024, so it fails too.
        if (keyBits < 512 || keyBits > 1024 || keyBits % 64 != 0) {
            throw new InvalidParameterException("DSA key size " + keyBits
                + " is not a multiple of 64 within 512 to 1024 bits");
        }
    }

    /** Builds the skeleton token of the configured key pair (key must be null); returns the return code. */
    public int createKeyToken(Key key) {
        if (key != null) {
            throw new IllegalArgumentException("only the skeleton of a new key pair is built here");
        }
        switch (algorithm) {
            case RSA:
                // Seven values in the same order generatePrivateHWKey uses for a CRT key (n, e, p,
                // q, dp, dq, coefficient), with only the exponent 65537 set.
                skeleton = buildToken("RSA-CRT",
                    keyValues(keyBits, null, PUBLIC_EXPONENT, null, null, null, null, null));
                break;
            case DSA:
                // The domain parameters p, q and g, followed by two empty values.
                skeleton = buildToken("DSS-PRIV",
                    keyValues(keyBits, dsaParams.getP(), dsaParams.getQ(), dsaParams.getG(), null, null));
                break;
            case EC:
                // Two empty values, so the EC skeleton carries only the key size.
                skeleton = buildToken("ECC-PAIR", keyValues(keyBits, null, null));
                break;
            default:
                throw new IllegalStateException("no key pair of algorithm " + algorithm + " is configured");
        }
        // Returns the build verb's code. When that code is not 0, skeleton is null, so generate
        // must be given this code so that it never reads the null skeleton.
        return returnCode.getValue();
    }

    /**
     * Generates the pair into the skeleton (after a return code of 0): under the master key, or for key type 2
     * in the clear and then imported; stores it under the label if one is configured. Returns the return code.
     */
    public int generate(int rc) {
        // A failure code from createKeyToken passes through unchanged, so
        // generate(createKeyToken(null)) stops at the first failure.
        if (rc != 0) {
            return rc;
        }
        // Key type 2 asks for the pair in the clear (CLEAR); every other type asks for it under
        // the master key (MASTER).
        boolean external = attributes.getKeyType() == 2;
        hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
        byte[] generated = new byte[MAX_TOKEN];
        hikm.CSNDPKGJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
            Crypto.keywords(external ? "CLEAR" : "MASTER"), new hikmNativeInteger(skeleton.length), skeleton,
            new byte[64], length, generated);
        // null if the generate verb failed; returnCode then still holds that verb's code for the
        // return below.
        generated = output(generated, length);
        if (external && generated != null) {
            externalToken = generated;
            // The clear token is kept as the external token and then imported. A failed import
            // gives a null internal token and leaves the import's code in returnCode.
            generated = importToken(externalToken);
        }
        internalToken = generated;
        // The pair is stored only when a label is configured and a token exists. The store verb's
        // code then becomes the returned code, so a failed store reports failure even though the
        // pair was generated.
        if (internalToken != null && label != null) {
            hikm.CSNDKRCJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
                new byte[0], label, new hikmNativeInteger(internalToken.length), internalToken);
        }
        return returnCode.getValue();
    }

    /** The generated key pair; a return code other than 0 throws JCECCARuntimeException. */
    public KeyPair buildKeyPair(int rc) {
        // The reason code comes from the last verb this instance ran. When the codes were chained
        // through generate, that is the verb that set the failing return code.
        if (rc != 0) {
            throw new JCECCARuntimeException(1, KeyPairUtils.class.getName(), "the key pair was not generated", rc,
                reasonCode.getValue());
        }
        // For type 0 with a label, the private key is the 64-byte label. For type 0 without a
        // label, and for types 1 and 2, it is the internal token.
        byte[] privateKey = attributes.getKeyType() == 0 && label != null ? label : internalToken;
        // The public key is extracted from the internal token, and externalToken goes along for
        // type 2 keys.
        return keyPair(extractPublicKey(internalToken), privateKey, externalToken);
    }

    /** The key pair stored under the label; its private key is the label. */
    public KeyPair getKeyPair(byte[] label64) {
        // The configured algorithm and attributes decide which key classes are built, so configure
        // with the matching algorithm first.
        return keyPair(storedPublicKeyToken(label64), label64, null);
    }

    /** The public-key token of the key pair stored under the label. */
    byte[] storedPublicKeyToken(byte[] label64) {
        hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        // Reads the stored record. Its actual length comes back in length, and only that many
        // bytes go on to extraction.
        hikm.CSNDKRRJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
            new byte[0], label64, length, token);
        Crypto.check(returnCode, reasonCode, KeyPairUtils.class, "no key pair is stored under the label");
        return extractPublicKey(Arrays.copyOf(token, length.getValue()));
    }

    /** Imports a software RSA private key (with its public key) as a key holding its internal and external token. */
    public PrivateKey generatePrivateHWKey(PublicKey publicKey, PrivateKey privateKey) {
        // Both keys must be RSA keys; other types fail with ClassCastException.
        BigInteger n = ((java.security.interfaces.RSAPublicKey) publicKey).getModulus();
        BigInteger e = ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent();
        byte[] external;
        // A CRT key gives all seven values. Any other key gives n, e and the private exponent,
        // built as an RSA-PRIV token.
        if (privateKey instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
            external = buildToken("RSA-CRT", keyValues(n.bitLength(), n, e, crt.getPrimeP(), crt.getPrimeQ(),
                crt.getPrimeExponentP(), crt.getPrimeExponentQ(), crt.getCrtCoefficient()));
        } else {
            external = buildToken("RSA-PRIV",
                keyValues(n.bitLength(), n, e, ((RSAPrivateKey) privateKey).getPrivateExponent()));
        }
        // buildToken returns null on failure, so the codes are checked before the token is
        // imported.
        Crypto.check(returnCode, reasonCode, KeyPairUtils.class, "the private key token could not be built");
        try {
            // The imported internal token and the external token together make the private key,
            // and the attributes must come from an RSA configure.
            return new RSAPrivateHWKey(importExternalToken(external, KeyPairAlgorithm.RSA), external,
                (RSAKeyHWAttributes) attributes);
        } catch (InvalidKeyException ex) {
            throw new ProviderException("the imported private key could not be made", ex);
        }
    }

    /** The internal token of an external private key token of the algorithm. */
    public byte[] importExternalToken(byte[] externalToken, KeyPairAlgorithm algorithm) {
        // importToken returns null on failure, so the check runs before that null could be
        // returned.
        byte[] internal = importToken(externalToken);
        Crypto.check(returnCode, reasonCode, KeyPairUtils.class,
            "the external " + algorithm + " key token could not be imported");
        return internal;
    }

    public byte[] createPublicKeyToken(java.security.interfaces.RSAPublicKey key) throws InvalidKeyException {
        BigInteger n = key.getModulus();
        // The values are the modulus size, n and e. A build failure becomes InvalidKeyException
        // through keyToken.
        return keyToken("RSA-PUBL", keyValues(n.bitLength(), n, key.getPublicExponent()));
    }

    public byte[] createPublicKeyToken(java.security.interfaces.DSAPublicKey key) throws InvalidKeyException {
        DSAParams params = key.getParams();
        // The key size is the bit length of p, and the values are p, q, g and y.
        return keyToken("DSS-PUBL",
            keyValues(params.getP().bitLength(), params.getP(), params.getQ(), params.getG(), key.getY()));
    }

    public byte[] createPublicKeyToken(java.security.interfaces.ECPublicKey key) throws InvalidKeyException {
        EllipticCurve curve = key.getParams().getCurve();
        try {
            // The size is the field size in bits. The encoded point is passed as a positive
            // BigInteger so that keyValues writes it as one value.
            return keyToken("ECC-PUBL", keyValues(curve.getField().getFieldSize(),
                new BigInteger(1, ECParameters.encodePoint(key.getW(), curve))));
        } catch (IOException e) {
            throw new InvalidKeyException("the EC point could not be encoded: " + e.getMessage(), e);
        }
    }

    /** Deletes the key pair stored under the label. */
    public static void deletePKDSEntry(byte[] label) throws InvalidKeyException {
        // Static, with its own code holders, so it needs no configured instance.
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        new HIKM().CSNDKRDJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
            label);
        if (rc.getValue() != 0) {
            throw new InvalidKeyException("the key pair under the label could not be deleted (return code "
                + rc.getValue() + ", reason code " + rs.getValue() + ")");
        }
    }

    private KeyPair keyPair(byte[] publicToken, byte[] privateKey, byte[] external) {
        // Drops the token header so that the rest can be parsed as X.509.
        byte[] encoded = Arrays.copyOfRange(publicToken, PUBLIC_KEY_OFFSET, publicToken.length);
        try {
            switch (algorithm) {
                case RSA:
                    return new KeyPair(new RSAPublicKey(encoded),
                        new RSAPrivateHWKey(privateKey, external, (RSAKeyHWAttributes) attributes));
                case DSA:
                    // The DSA domain parameters come from the public key's encoding rather than
                    // from dsaParams, so a pair read by its label gets them too.
                    DSAPublicKey publicKey = new DSAPublicKey(encoded);
                    DSAParams params = publicKey.getParams();
                    return new KeyPair(publicKey, new DSAPrivateHWKey(privateKey, params.getP(), params.getQ(),
                        params.getG(), (DSAKeyHWAttributes) attributes));
                case EC:
                    // SunEC parses the X.509 encoding to get the point and curve, and the hardware
                    // public key keeps the whole token beside them.
                    java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey)
                        KeyFactory.getInstance("EC", "SunEC").generatePublic(new X509EncodedKeySpec(encoded));
                    ECHWKeyAttributes ecAttributes = (ECHWKeyAttributes) attributes;
                    // Type 2 EC keys keep the external token as well as the private key.
                    return new KeyPair(new ECPublicKey(publicToken, ec.getW(), ec.getParams()),
                        ecAttributes.getKeyType() == 2
                            ? new ECPrivateHWKey(external, privateKey, ec.getParams(), ecAttributes)
                            : new ECPrivateHWKey(privateKey, ec.getParams(), ecAttributes));
                default:
                    throw new IllegalStateException("no key pair of algorithm " + algorithm + " is configured");
            }
        } catch (GeneralSecurityException e) {
            throw new ProviderException("the keys of the key pair could not be made", e);
        }
    }

    /** The public-key token of a key-pair token or label. */
    private byte[] extractPublicKey(byte[] keyId) {
        hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        // keyId may be a full key token or a 64-byte label, and its length is passed along with
        // it.
        hikm.CSNDPKXJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
            new byte[0], new hikmNativeInteger(keyId.length), keyId, length, token);
        Crypto.check(returnCode, reasonCode, KeyPairUtils.class, "the public key could not be extracted");
        return Arrays.copyOf(token, length.getValue());
    }

    /** The internal token of an external key token, or null if the import fails. */
    private byte[] importToken(byte[] external) {
        hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        hikm.CSNDPKIJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0),
            new byte[0], new hikmNativeInteger(external.length), external, new byte[64], length, token);
        return output(token, length);
    }

    /** The token the key token build verb makes of the key values, or null if it fails. */
    private byte[] buildToken(String keyword, byte[] keyValues) {
        hikmNativeInteger length = new hikmNativeInteger(MAX_TOKEN);
        byte[] token = new byte[MAX_TOKEN];
        hikm.CSNDPKBJ(returnCode, reasonCode, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
            Crypto.keywords(keyword), new hikmNativeInteger(keyValues.length), keyValues, new hikmNativeInteger(0),
            new byte[0], length, token);
        return output(token, length);
    }

    /** The token the key token build verb makes of the key values; InvalidKeyException if it fails. */
    byte[] keyToken(String keyword, byte[] keyValues) throws InvalidKeyException {
        // Turns buildToken's null into an exception that names the keyword and both codes.
        byte[] token = buildToken(keyword, keyValues);
        if (token == null) {
            throw new InvalidKeyException("the " + keyword + " key token could not be built (return code "
                + returnCode.getValue() + ", reason code " + reasonCode.getValue() + ")");
        }
        return token;
    }

    private byte[] output(byte[] buffer, hikmNativeInteger length) {
        // Trims the buffer to the length the verb reported; on a nonzero code the buffer is not
        // read.
        return returnCode.getValue() == 0 ? Arrays.copyOf(buffer, length.getValue()) : null;
    }

    /** A key value structure: the key size in bits, the 2-byte length of each value, then the values (null: empty). */
    static byte[] keyValues(int bits, BigInteger... values) {
        // For keyValues(1024, 65537) the output is 04 00, then 00 03, then 01 00 01. A null value
        // writes a length of 00 00 and no bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[][] bytes = new byte[values.length][];
        // write keeps only the low 8 bits of its int, so these two calls give the high and low
        // byte of a 16-bit size.
        out.write(bits >> 8);
        out.write(bits);
        for (int i = 0; i < values.length; i++) {
            bytes[i] = values[i] == null ? new byte[0] : unsigned(values[i]);
            out.write(bytes[i].length >> 8);
            out.write(bytes[i].length);
        }
        for (byte[] value : bytes) {
            out.writeBytes(value);
        }
        return out.toByteArray();
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        // toByteArray prepends 00 when the top bit is set: 255 gives 00 FF, and dropping the 00
        // leaves FF. Zero stays a single 00 byte.
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
