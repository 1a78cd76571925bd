/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the key-pair verbs (token build, generate, import, public-key extract, key-pair label store, signatures).
 * See HikmDevice for what the stand-in is.
 *
 * Key-pair tokens (numbers unsigned big-endian, [2-3] the token's length):
 * - internal: [0] 0x1F, [1] algorithm (index in ALGORITHMS), [4-5] length of the PKCS#8 private key, from 8
 *   that PKCS#8 encoding in clear, then the public key's X.509 SubjectPublicKeyInfo;
 * - public key: [0] 0x1E, [1] algorithm, from 8 the SubjectPublicKeyInfo (so [8] is 0x30);
 * - external RSA CRT (the layout CrtToken reads): [0] 0x1E, [8] 0x08, [36] 0x40; at 62, 64, 66, 68, 70, 72
 *   the lengths of p, q, dP, dQ, qInv, n and at 78 that of d (0: no d is written); from 140 p, q, dP, dQ, qInv,
 *   d, n; then a 12-byte public section at X with the length of e at X+6 and the modulus bits at X+8; e from
 *   X+12 to the end;
 * - other external: [0] 0x1E, [8] section (0x06 RSA modulus-exponent: n, e, d; 0x03 DSS: p, q, g, y, x),
 *   [9] number of values, from 10 their 2-byte lengths, then the values;
 * - external EC: see EC_PRIVATE_SECTION.
 * A skeleton is an external token without the key: RSA CRT with e and the modulus bits, DSS with p, q, g, EC
 * with the bits of p.
 * Key value structure (CSNDPKBJ): [0-1] key size in bits, the 2-byte length of each value, then the values:
 * RSA-CRT n, e, p, q, dP, dQ, qInv; RSA-PRIV n, e, d; RSA-PUBL n, e; DSS-PRIV p, q, g, y, x; DSS-PUBL p, q, g, y;
 * ECC-PAIR d, Q; ECC-PUBL Q.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

abstract class HikmKeyPairVerbs extends HikmTr31Verbs {
    static final int RSA_CRT_SECTION = 0x08;
    static final int RSA_ME_SECTION = 0x06;
    static final int DSS_SECTION = 0x03;
    /** Where the values of an RSA CRT token start, and the size of its public section. */
    static final int CRT_VALUES = 140;
    static final int CRT_PUBLIC = 12;
    /** Where an RSA CRT token holds the lengths of p, q, dP, dQ, qInv, d, n (the order of the values). */
    static final int[] CRT_LENGTHS = { 62, 64, 66, 68, 70, 78, 72 };
    /** Key-pair algorithms by code, and the JDK provider that does each. */
    static final List<String> ALGORITHMS = List.of("RSA", "DSA", "EC");
    static final List<String> PROVIDERS = List.of("SunRsaSign", "SUN", "SunEC");
    /** Number of key values per key token build keyword. */
    static final Map<String, Integer> KEY_VALUES =
        Map.of("RSA-CRT", 7, "RSA-PRIV", 3, "RSA-PUBL", 2, "DSS-PRIV", 5, "DSS-PUBL", 4, "ECC-PAIR", 2, "ECC-PUBL", 1);
    /**
     * EC external private token: [0] 0x1E, [8] 0x20, [9] 0 (prime curve), [10-11] p bits, [12-13] |d|, d, then
     * 0x21, |Q| (2 bytes), Q = 04 || X || Y; without d and Q it is a skeleton. Key values (CSNDPKBJ): ECC-PAIR
     * d, Q (both empty: a skeleton); ECC-PUBL Q; the key size is the bits of p.
     */
    static final int EC_PRIVATE_SECTION = 0x20;
    static final int EC_PUBLIC_SECTION = 0x21;
    /** The prime curves by the bits of p. */
    static final List<Integer> EC_BITS = List.of(256, 384, 521);
    static final List<String> EC_CURVES = List.of("secp256r1", "secp384r1", "secp521r1");
    /** DigestInfo prefix per hash keyword (RFC 8017, 9.2); its last byte is the hash length. */
    static final Map<String, String> DIGEST_INFO = Map.of(
        "MD2", "3020300c06082a864886f70d020205000410",
        "MD5", "3020300c06082a864886f70d020505000410");

    HikmKeyPairVerbs() {
    }

    /**
     * Key token build. Rule array: RSA-CRT|RSA-PRIV|ECC-PAIR (external private token), RSA-PUBL|DSS-PUBL|ECC-PUBL
     * (public-key token) or DSS-PRIV (external DSS token), from the key value structure; empty values make a
     * skeleton.
     * The private key name is not kept. tokenLen: capacity in, length out.
     */
    public void CSNDPKBJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger kvsLen, byte[] keyValues,
            hikmNativeInteger nameLen, byte[] privName, hikmNativeInteger tokenLen, byte[] token) {
        initialize();
        // Only the first rule-array keyword is read and ruleCount is never checked, so this stub
        // ignores any further keywords, such as the key-usage keywords CCA accepts for this verb;
        // CCA applies those keywords to the token it builds.
        String form = keyword(rule, 0);
        if (!KEY_VALUES.containsKey(form)) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        require(keyValues, kvsLen.getValue());
        byte[][] values = new byte[KEY_VALUES.get(form)][];
        int pos = 2 + 2 * values.length;
        for (int i = 0; i < values.length && pos <= kvsLen.getValue(); i++) {
            values[i] = Arrays.copyOfRange(keyValues, pos, pos += number(keyValues, 2 + 2 * i));
        }
        if (pos > kvsLen.getValue()) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        byte[] built;
        try {
            switch (form) {
                case "RSA-CRT":
                    built = crtToken(number(keyValues, 0), values[0], values[1], values[2], values[3], values[4],
                        values[5], values[6]);
                    break;
                case "RSA-PRIV":
                    built = sectionToken(RSA_ME_SECTION, values);
                    break;
                case "DSS-PRIV":
                    built = sectionToken(DSS_SECTION, values);
                    break;
                case "ECC-PAIR":
                    ecCurve(number(keyValues, 0));
                    if ((values[0].length == 0) != (values[1].length == 0)) {
                        throw new InvalidKeyException("an EC key token holds both d and Q, or neither");
                    }
                    built = ecToken(number(keyValues, 0), values[0], values[1]);
                    break;
                case "ECC-PUBL":
                    built = publicToken(keyFactory("EC").generatePublic(
                        new ECPublicKeySpec(ecPoint(values[0]), ecCurve(number(keyValues, 0)))));
                    break;
                case "RSA-PUBL":
                    built = publicToken(keyFactory("RSA").generatePublic(
                        new RSAPublicKeySpec(new BigInteger(1, values[0]), new BigInteger(1, values[1]))));
                    break;
                default:
                    built = publicToken(keyFactory("DSA").generatePublic(new DSAPublicKeySpec(
                        new BigInteger(1, values[3]), new BigInteger(1, values[0]), new BigInteger(1, values[1]),
                        new BigInteger(1, values[2]))));
            }
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        }
        output(rc, rs, built, tokenLen, token);
    }

    /**
     * Key pair generate into a skeleton. Rule array: MASTER (an internal token) | CLEAR (an external token).
     * The transport key is not used. genLen: capacity in, length out.
     */
    public void CSNDPKGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger skelLen, byte[] skeleton,
            byte[] transportKeyId64, hikmNativeInteger genLen, byte[] generated) {
        initialize();
        String form = keyword(rule, 0);
        if (!form.equals("MASTER") && !form.equals("CLEAR")) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        require(skeleton, skelLen.getValue());
        KeyPair pair;
        try {
            pair = generateKeyPair(skeleton);
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        }
        output(rc, rs, form.equals("MASTER") ? internalToken(pair) : externalToken(pair), genLen, generated);
    }

    /** Key import: the internal token of an external private key token. outLen: capacity in, length out. */
    public void CSNDPKIJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger srcLen, byte[] external,
            byte[] importerKeyId64, hikmNativeInteger outLen, byte[] internal) {
        initialize();
        // importerKeyId64 is never read, so this stub only imports a private key held in clear;
        // CCA uses the importer key to decipher an encrypted private-key section.
        require(external, srcLen.getValue());
        KeyPair pair;
        try {
            pair = keyPair(external);
            if ((external[0] & 0xFF) != KEY_PAIR_EXTERNAL || pair.getPrivate() == null) {
                throw new InvalidKeyException("not an external private key token");
            }
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        }
        output(rc, rs, internalToken(pair), outLen, internal);
    }

    /** Public key extract: the public-key token of a key-pair token or label. outLen: capacity in, length out. */
    public void CSNDPKXJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger srcLen, byte[] srcKeyId,
            hikmNativeInteger outLen, byte[] publicToken) {
        initialize();
        require(srcKeyId, srcLen.getValue());
        byte[] source = resolve(srcKeyId, keyPairStore);
        if (source == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        byte[] built;
        try {
            built = publicToken(keyPair(source).getPublic());
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        }
        output(rc, rs, built, outLen, publicToken);
    }

    /** Key-pair store: stores len bytes of token under the label (a label in use: return code 8). */
    public void CSNDKRCJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label64, hikmNativeInteger len, byte[] token) {
        initialize();
        require(token, len.getValue());
        create(keyPairStore, rc, rs, label64, Arrays.copyOf(token, len.getValue()));
    }

    /** Key-pair store: the token under the label. len: capacity in, length out. */
    public void CSNDKRRJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label64, hikmNativeInteger len, byte[] token) {
        initialize();
        read(keyPairStore, rc, rs, label64, len, token);
    }

    /** Key-pair store: deletes the token under the label. */
    public void CSNDKRDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label64) {
        initialize();
        delete(keyPairStore, rc, rs, label64);
    }

    /**
     * Digital signature generate with a private key token or label. Rule array: DSS (the hash signed, a DER
     * SEQUENCE { r, s }) or RSA with PKCS-1.1 (PKCS #1 block type 1) | ZERO-PAD (zero-padded to the modulus,
     * raw RSA), then for a hash a hash keyword (MD2, MD5) whose DigestInfo is formatted around it;
     * without one (ruleCount 2) the data is formatted as given. sigLen: capacity in, length out; sigBits out.
     */
    public void CSNDDSGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigLen, hikmNativeInteger sigBits,
            byte[] sig) {
        initialize();
        require(keyId, keyIdLen.getValue());
        require(hash, hashLen.getValue());
        byte[] signature;
        try {
            byte[] data = signedData(rule, ruleCount.getValue(), Arrays.copyOf(hash, hashLen.getValue()));
            if (data == null) {
                codes(rc, rs, RC_ERROR, RS_KEYWORD);
                return;
            }
            byte[] token = resolve(keyId, keyPairStore);
            if (token == null) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
            PrivateKey key = keyPair(token).getPrivate();
            if (key == null) {
                throw new InvalidKeyException("not a private key token");
            }
            if (zeroPad(rule)) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                signature = rsa.doFinal(data);
            } else {
                Signature signer = rawSignature(rule);
                signer.initSign(key, random);
                signer.update(data);
                signature = signer.sign();
            }
        } catch (InvalidKeyException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        sigBits.setValue(8 * signature.length);
        output(rc, rs, signature, sigLen, sig);
    }

    /**
     * Digital signature verify with a public-key token, key-pair token or label; rule array as CSNDDSGJ. A
     * signature that does not match: return code 4, reason code 429.
     */
    public void CSNDDSVJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger hashLen, byte[] hash, hikmNativeInteger sigLen, byte[] sig) {
        initialize();
        require(keyId, keyIdLen.getValue());
        require(hash, hashLen.getValue());
        require(sig, sigLen.getValue());
        byte[] signature = Arrays.copyOf(sig, sigLen.getValue());
        boolean valid;
        try {
            byte[] data = signedData(rule, ruleCount.getValue(), Arrays.copyOf(hash, hashLen.getValue()));
            if (data == null) {
                codes(rc, rs, RC_ERROR, RS_KEYWORD);
                return;
            }
            byte[] token = resolve(keyId, keyPairStore);
            if (token == null) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
            PublicKey key = keyPair(token).getPublic();
            if (zeroPad(rule)) {
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
                rsa.init(Cipher.DECRYPT_MODE, key);
                valid = new BigInteger(1, rsa.doFinal(signature)).equals(new BigInteger(1, data));
            } else {
                Signature verifier = rawSignature(rule);
                verifier.initVerify(key);
                verifier.update(data);
                valid = verifier.verify(signature);
            }
        } catch (InvalidKeyException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_TOKEN);
            return;
        } catch (SignatureException e) {
            valid = false;
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        codes(rc, rs, valid ? 0 : RC_WARNING, valid ? 0 : RS_BAD_SIGNATURE);
    }

    /**
     * The bytes to sign or verify as the rule array says, or null if a keyword is blank or unknown; a hash of
     * the wrong length for its hash keyword throws DigestException.
     */
    private static byte[] signedData(byte[] rule, int ruleCount, byte[] data) throws DigestException {
        String algorithm = keyword(rule, 0);
        String format = keyword(rule, 1);
        if (algorithm.equals("DSS")) {
            return data;
        }
        if (!algorithm.equals("RSA") || !format.equals("PKCS-1.1") && !format.equals("ZERO-PAD")) {
            return null;
        }
        if (ruleCount < 3) {
            return data;
        }
        String prefix = format.equals("PKCS-1.1") ? DIGEST_INFO.get(keyword(rule, 2)) : null;
        if (prefix == null) {
            return null;
        }
        byte[] digestInfo = HexFormat.of().parseHex(prefix);
        if (digestInfo[digestInfo.length - 1] != data.length) {
            throw new DigestException("hash of " + data.length + " bytes for " + keyword(rule, 2));
        }
        byte[] formatted = Arrays.copyOf(digestInfo, digestInfo.length + data.length);
        System.arraycopy(data, 0, formatted, digestInfo.length, data.length);
        return formatted;
    }

    private static boolean zeroPad(byte[] rule) {
        return keyword(rule, 0).equals("RSA") && keyword(rule, 1).equals("ZERO-PAD");
    }

    /** The JDK signature over data as given: NONEwithRSA (PKCS #1 block type 1, on SunJCE's RSA cipher) or NONEwithDSA. */
    private static Signature rawSignature(byte[] rule) throws GeneralSecurityException {
        return keyword(rule, 0).equals("RSA") ? Signature.getInstance("NONEwithRSA", "SunJCE")
            : Signature.getInstance("NONEwithDSA", provider("DSA"));
    }

    /** A new key pair of the skeleton's algorithm and size (RSA: its exponent; DSS: its p, q, g; EC: its curve). */
    private static KeyPair generateKeyPair(byte[] skeleton) throws GeneralSecurityException {
        try {
            KeyPairGenerator generator;
            if ((skeleton[0] & 0xFF) == KEY_PAIR_EXTERNAL && skeleton[8] == RSA_CRT_SECTION) {
                BigInteger[] values = crtValues(skeleton);
                generator = KeyPairGenerator.getInstance("RSA", provider("RSA"));
                generator.initialize(new RSAKeyGenParameterSpec(values[8].intValue(), values[7]), random);
            } else if ((skeleton[0] & 0xFF) == KEY_PAIR_EXTERNAL && skeleton[8] == DSS_SECTION) {
                BigInteger[] values = sectionValues(skeleton);
                generator = KeyPairGenerator.getInstance("DSA", provider("DSA"));
                generator.initialize(new DSAParameterSpec(values[0], values[1], values[2]), random);
            } else if ((skeleton[0] & 0xFF) == KEY_PAIR_EXTERNAL && skeleton[8] == EC_PRIVATE_SECTION) {
                generator = KeyPairGenerator.getInstance("EC", provider("EC"));
                generator.initialize(ecCurve(number(skeleton, 10)), random);
            } else {
                throw new InvalidKeyException("not a skeleton key token");
            }
            return generator.generateKeyPair();
        } catch (RuntimeException e) {
            throw new InvalidKeyException("malformed skeleton key token", e);
        }
    }

    /** The key pair a key-pair token holds (no private key in a public-key token). */
    static KeyPair keyPair(byte[] token) throws GeneralSecurityException {
        try {
            if ((token[0] & 0xFF) == KEY_PAIR_INTERNAL) {
                int privateEnd = 8 + number(token, 4);
                KeyFactory factory = keyFactory(ALGORITHMS.get(token[1]));
                return new KeyPair(
                    factory.generatePublic(new X509EncodedKeySpec(Arrays.copyOfRange(token, privateEnd,
                        number(token, 2)))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Arrays.copyOfRange(token, 8, privateEnd))));
            }
            if ((token[0] & 0xFF) != KEY_PAIR_EXTERNAL) {
                throw new InvalidKeyException("not a key-pair token");
            }
            if (token[8] == 0x30) {
                return new KeyPair(keyFactory(ALGORITHMS.get(token[1])).generatePublic(
                    new X509EncodedKeySpec(Arrays.copyOfRange(token, 8, number(token, 2)))), null);
            }
            BigInteger[] v;
            switch (token[8]) {
                case RSA_CRT_SECTION:
                    v = crtValues(token);
                    BigInteger d = v[7].modInverse(v[0].subtract(BigInteger.ONE).multiply(v[1].subtract(BigInteger.ONE)));
                    return keyPair("RSA", new RSAPublicKeySpec(v[6], v[7]),
                        new RSAPrivateCrtKeySpec(v[6], v[7], d, v[0], v[1], v[2], v[3], v[4]));
                case RSA_ME_SECTION:
                    v = sectionValues(token);
                    return keyPair("RSA", new RSAPublicKeySpec(v[0], v[1]), new RSAPrivateKeySpec(v[0], v[2]));
                case DSS_SECTION:
                    v = sectionValues(token);
                    return keyPair("DSA", new DSAPublicKeySpec(v[3], v[0], v[1], v[2]),
                        new DSAPrivateKeySpec(v[4], v[0], v[1], v[2]));
                case EC_PRIVATE_SECTION:
                    ECParameterSpec params = ecCurve(number(token, 10));
                    int q = 14 + number(token, 12);
                    if (token[q] != EC_PUBLIC_SECTION) {
                        throw new InvalidKeyException("no public section in the EC key token");
                    }
                    return keyPair("EC",
                        new ECPublicKeySpec(ecPoint(Arrays.copyOfRange(token, q + 3, q + 3 + number(token, q + 1))), params),
                        new ECPrivateKeySpec(new BigInteger(1, Arrays.copyOfRange(token, 14, q)), params));
                default:
                    throw new InvalidKeyException("unknown external key-pair token");
            }
        } catch (RuntimeException e) {
            throw new InvalidKeyException("malformed key-pair token", e);
        }
    }

    private static KeyPair keyPair(String algorithm, KeySpec publicKey, KeySpec privateKey)
            throws GeneralSecurityException {
        KeyFactory factory = keyFactory(algorithm);
        return new KeyPair(factory.generatePublic(publicKey), factory.generatePrivate(privateKey));
    }

    static byte[] internalToken(KeyPair pair) {
        byte[] privateKey = pair.getPrivate().getEncoded();
        byte[] publicKey = pair.getPublic().getEncoded();
        byte[] token = new byte[8 + privateKey.length + publicKey.length];
        token[0] = (byte) KEY_PAIR_INTERNAL;
        token[1] = (byte) ALGORITHMS.indexOf(pair.getPublic().getAlgorithm());
        putNumber(token, 2, token.length);
        putNumber(token, 4, privateKey.length);
        System.arraycopy(privateKey, 0, token, 8, privateKey.length);
        System.arraycopy(publicKey, 0, token, 8 + privateKey.length, publicKey.length);
        return token;
    }

    static byte[] publicToken(PublicKey key) {
        byte[] encoded = key.getEncoded();
        byte[] token = new byte[8 + encoded.length];
        token[0] = (byte) KEY_PAIR_EXTERNAL;
        token[1] = (byte) ALGORITHMS.indexOf(key.getAlgorithm());
        putNumber(token, 2, token.length);
        System.arraycopy(encoded, 0, token, 8, encoded.length);
        return token;
    }

    /** The external token of a generated pair: RSA CRT, EC or DSS. */
    static byte[] externalToken(KeyPair pair) {
        if (pair.getPrivate() instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey key = (RSAPrivateCrtKey) pair.getPrivate();
            return crtToken(key.getModulus().bitLength(), unsigned(key.getModulus()),
                unsigned(key.getPublicExponent()), unsigned(key.getPrimeP()), unsigned(key.getPrimeQ()),
                unsigned(key.getPrimeExponentP()), unsigned(key.getPrimeExponentQ()),
                unsigned(key.getCrtCoefficient()));
        }
        if (pair.getPrivate() instanceof ECPrivateKey) {
            int bits = ((ECPrivateKey) pair.getPrivate()).getParams().getCurve().getField().getFieldSize();
            return ecToken(bits, unsigned(((ECPrivateKey) pair.getPrivate()).getS()),
                ecPoint(((ECPublicKey) pair.getPublic()).getW(), bits));
        }
        DSAParams params = ((DSAPrivateKey) pair.getPrivate()).getParams();
        return sectionToken(DSS_SECTION, unsigned(params.getP()), unsigned(params.getQ()), unsigned(params.getG()),
            unsigned(((DSAPublicKey) pair.getPublic()).getY()), unsigned(((DSAPrivateKey) pair.getPrivate()).getX()));
    }

    /** The SunEC parameters of the prime curve whose p has this many bits. */
    static ECParameterSpec ecCurve(int bits) throws GeneralSecurityException {
        if (!EC_BITS.contains(bits)) {
            throw new InvalidKeyException("no prime curve of " + bits + " bits");
        }
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", provider("EC"));
        parameters.init(new ECGenParameterSpec(EC_CURVES.get(EC_BITS.indexOf(bits))));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    /** The EC external private token of d and Q, or (both empty) its skeleton. */
    static byte[] ecToken(int bits, byte[] d, byte[] q) {
        byte[] token = new byte[17 + d.length + q.length];
        token[0] = (byte) KEY_PAIR_EXTERNAL;
        putNumber(token, 2, token.length);
        token[8] = EC_PRIVATE_SECTION;
        putNumber(token, 10, bits);
        putNumber(token, 12, d.length);
        System.arraycopy(d, 0, token, 14, d.length);
        token[14 + d.length] = EC_PUBLIC_SECTION;
        putNumber(token, 15 + d.length, q.length);
        System.arraycopy(q, 0, token, 17 + d.length, q.length);
        return token;
    }

    /** The point Q = 04 || X || Y. */
    static ECPoint ecPoint(byte[] q) throws InvalidKeyException {
        int n = (q.length - 1) / 2;
        if (q.length < 3 || q[0] != 4 || q.length != 2 * n + 1) {
            throw new InvalidKeyException("not an uncompressed EC point");
        }
        return new ECPoint(new BigInteger(1, Arrays.copyOfRange(q, 1, 1 + n)),
            new BigInteger(1, Arrays.copyOfRange(q, 1 + n, q.length)));
    }

    /** 04 || X || Y, each coordinate in the byte length of a field of this many bits. */
    static byte[] ecPoint(ECPoint w, int bits) {
        int n = (bits + 7) / 8;
        byte[] x = unsigned(w.getAffineX());
        byte[] y = unsigned(w.getAffineY());
        byte[] q = new byte[1 + 2 * n];
        q[0] = 4;
        System.arraycopy(x, 0, q, 1 + n - x.length, x.length);
        System.arraycopy(y, 0, q, q.length - y.length, y.length);
        return q;
    }

    static byte[] crtToken(int bits, byte[] n, byte[] e, byte[] p, byte[] q, byte[] dP, byte[] dQ, byte[] qInv) {
        byte[][] values = { p, q, dP, dQ, qInv, new byte[0], n };
        int x = CRT_VALUES;
        for (byte[] value : values) {
            x += value.length;
        }
        byte[] token = new byte[x + CRT_PUBLIC + e.length];
        token[0] = (byte) KEY_PAIR_EXTERNAL;
        putNumber(token, 2, token.length);
        token[8] = RSA_CRT_SECTION;
        token[36] = 0x40;
        int pos = CRT_VALUES;
        for (int i = 0; i < values.length; i++) {
            putNumber(token, CRT_LENGTHS[i], values[i].length);
            System.arraycopy(values[i], 0, token, pos, values[i].length);
            pos += values[i].length;
        }
        putNumber(token, x + 6, e.length);
        putNumber(token, x + 8, bits);
        System.arraycopy(e, 0, token, x + CRT_PUBLIC, e.length);
        return token;
    }

    /** An RSA CRT token's p, q, dP, dQ, qInv, d, n, e (empty values are 0), then its modulus bits. */
    static BigInteger[] crtValues(byte[] token) {
        BigInteger[] values = new BigInteger[9];
        int pos = CRT_VALUES;
        for (int i = 0; i < CRT_LENGTHS.length; i++) {
            values[i] = new BigInteger(1, Arrays.copyOfRange(token, pos, pos += number(token, CRT_LENGTHS[i])));
        }
        values[7] = new BigInteger(1, Arrays.copyOfRange(token, pos + CRT_PUBLIC,
            pos + CRT_PUBLIC + number(token, pos + 6)));
        values[8] = BigInteger.valueOf(number(token, pos + 8));
        return values;
    }

    static byte[] sectionToken(int section, byte[]... values) {
        int length = 10 + 2 * values.length;
        for (byte[] value : values) {
            length += value.length;
        }
        byte[] token = new byte[length];
        token[0] = (byte) KEY_PAIR_EXTERNAL;
        putNumber(token, 2, length);
        token[8] = (byte) section;
        token[9] = (byte) values.length;
        int pos = 10 + 2 * values.length;
        for (int i = 0; i < values.length; i++) {
            putNumber(token, 10 + 2 * i, values[i].length);
            System.arraycopy(values[i], 0, token, pos, values[i].length);
            pos += values[i].length;
        }
        return token;
    }

    static BigInteger[] sectionValues(byte[] token) {
        BigInteger[] values = new BigInteger[token[9]];
        int pos = 10 + 2 * values.length;
        for (int i = 0; i < values.length; i++) {
            values[i] = new BigInteger(1, Arrays.copyOfRange(token, pos, pos += number(token, 10 + 2 * i)));
        }
        return values;
    }

    static KeyFactory keyFactory(String algorithm) throws GeneralSecurityException {
        return KeyFactory.getInstance(algorithm, provider(algorithm));
    }

    static String provider(String algorithm) {
        return PROVIDERS.get(ALGORITHMS.indexOf(algorithm));
    }

    /** The unsigned 2-byte big-endian number at offset. */
    static int number(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 8 | bytes[offset + 1] & 0xFF;
    }

    static void putNumber(byte[] bytes, int offset, int value) {
        bytes[offset] = (byte) (value >> 8);
        bytes[offset + 1] = (byte) value;
    }

    static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        return bytes.length > 1 && bytes[0] == 0 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }
}
