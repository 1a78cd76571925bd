/*
 * Wraps each HIKM verb in a static method that sets up output buffers and calls the verb with rc
 * and rs holders. The method passes those holders to Crypto.check, then keeps only the output
 * length the verb wrote back. The generators make token pairs and empty templates. The key-store
 * methods turn a token into a 64-byte label and back again. Both wrapKey forms share exportKey and
 * both unwrapKey forms share importKey. The last helpers move tokens between variable-length and
 * 64-byte sizes. No state is kept between calls, since each call creates its own HIKM.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;
import javax.crypto.SecretKey;

/**
 * The hardware work shared by the symmetric key generators and key wrapping ciphers: key tokens are
 * built, generated, stored under labels and read back through the HIKM verbs. A verb that fails
 * (return code other than 0) raises JCECCARuntimeException.
 */
final class SymmetricKeyUtils {
    /** Room for the longest symmetric key token (AES tokens vary in length). */
    private static final int TOKEN_BUFFER = 725;

    private SymmetricKeyUtils() {
    }

    /**
     * Generates an AES key pair with CSNBKGN2J: an operational token of keyType1 and a paired token
     * of keyType2 under kek2.
     */
    static KeyBlob generateKeyTokens(int ruleCount, String rule, int keyBits, String keyType1, String keyType2,
            byte[] kek1, byte[] kek2) {
        // Every verb call starts with fresh rc and rs holders; the verb writes its return and
        // reason codes into them, and Crypto.check reads them right after.
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // A missing key-encrypting key becomes an empty array, so the length passed beside it is 0
        // instead of a NullPointerException on kek1.length.
        byte[] kekId1 = kek1 == null ? new byte[0] : kek1;
        byte[] kekId2 = kek2 == null ? new byte[0] : kek2;
        // The length holders go in as the buffer size and come back as the length written. copyOf
        // then keeps only those bytes, so a 725-byte buffer holding a 300-byte token yields 300
        // bytes.
        hikmNativeInteger length1 = new hikmNativeInteger(TOKEN_BUFFER);
        hikmNativeInteger length2 = new hikmNativeInteger(TOKEN_BUFFER);
        byte[] token1 = new byte[TOKEN_BUFFER];
        byte[] token2 = new byte[TOKEN_BUFFER];
        new HIKM().CSNBKGN2J(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
            Crypto.keywords(rule), new hikmNativeInteger(keyBits), Crypto.keywords(keyType1),
            Crypto.keywords(keyType2), new hikmNativeInteger(kekId1.length), kekId1,
            new hikmNativeInteger(kekId2.length), kekId2, length1, token1, length2, token2);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKGN2J failed");
        return new KeyBlob(Arrays.copyOf(token1, length1.getValue()), Arrays.copyOf(token2, length2.getValue()));
    }

    /**
     * Generates a DES key pair with CSNBKGNJ: the operational key (from template1 if given) and the
     * paired key (from template2 if given) under kek2.
     */
    static KeyBlob createKeyMaterial(String keyForm, String keyLength, String keyType1, String keyType2,
            byte[] kek1, byte[] kek2, byte[] template1, byte[] template2) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // A missing template becomes a zeroed 64-byte buffer. A given template is cloned, because
        // the verb writes the generated token into the same array that is returned, and the
        // caller's template must stay unchanged.
        byte[] token1 = template1 == null ? new byte[64] : template1.clone();
        byte[] token2 = template2 == null ? new byte[64] : template2.clone();
        new HIKM().CSNBKGNJ(rc, rs, new hikmNativeInteger(0), new byte[0], Crypto.keywords(keyForm),
            Crypto.keywords(keyLength), Crypto.keywords(keyType1), Crypto.keywords(keyType2),
            kek1 == null ? new byte[64] : kek1, kek2 == null ? new byte[64] : kek2, token1, token2);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKGNJ failed");
        // No length comes back from this verb, so both tokens are returned at their full buffer
        // size.
        return new KeyBlob(token1, token2);
    }

    /** Builds with CSNBKTBJ an internal DATA key token without key (56, 112 or 168 bits; wrapping mode 11 or 12). */
    static byte[] createTokenTemplate(int keyBits, byte wrappingMode) {
        // Each keyword is 8 characters, so the count is the string length divided by 8. Example:
        // 168 bits with mode 12 gives "INTERNALTRIPLE  WRAP-ENH", 24 characters, so 3 keywords. A
        // size or mode outside those listed adds no keyword.
        String rule = "INTERNAL"
            + (keyBits == 56 ? "SINGLE  " : keyBits == 112 ? "DOUBLE  " : keyBits == 168 ? "TRIPLE  " : "")
            + (wrappingMode == 11 ? "WRAP-ECB" : wrappingMode == 12 ? "WRAP-ENH" : "");
        return createDerivedKeyPart("DATA", rule.length() / 8, rule);
    }

    /** Builds with CSNBKTBJ an internal key token without key, of the key type and rule keywords given. */
    static byte[] createDerivedKeyPart(String keyType, int ruleCount, String rule) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // The verb fills this 64-byte buffer, and the whole buffer is returned.
        byte[] token = new byte[64];
        new HIKM().CSNBKTBJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
            Crypto.keywords(rule), token, Crypto.keywords(keyType), new byte[0], new byte[16]);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKTBJ failed");
        return token;
    }

    /** Stores the key's token in the key store under the label (CSNBKRC2J); returns the 64-byte label. */
    static byte[] storeInCkds(SecretKey key, String label) throws InvalidKeyException {
        // Any SecretKey that is not a SymmetricHWKey gives null here, as does a clear key, and
        // both are refused before the verb is called.
        byte[] token = key instanceof SymmetricHWKey ? ((SymmetricHWKey) key).getToken() : null;
        if (token == null) {
            throw new InvalidKeyException("only a key token can be stored under a label");
        }
        // The label is turned into bytes and padded to 64 by CharsetConstants. The caller gets
        // back this same padded array, from which it can build a label-form key.
        byte[] label64 = CharsetConstants.padLabel(CharsetConstants.toBytes(label));
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        new HIKM().CSNBKRC2J(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
            label64, new hikmNativeInteger(token.length), token);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKRC2J failed");
        return label64;
    }

    /** The token stored under the label of a label-form key (CSNBKRR2J). */
    static byte[] extractKeyValue(SecretKey labelKey) throws InvalidKeyException {
        // getEncoded gives the raw bytes of any key. The label check then rejects clear keys and
        // tokens that are not a space-padded label before any hardware call.
        byte[] label64 = labelKey.getEncoded();
        if (!LabelUtils.isValidLabel(label64, CharsetConstants.SPACE_PAD)) {
            throw new InvalidKeyException("the key is not held under a label");
        }
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        hikmNativeInteger length = new hikmNativeInteger(TOKEN_BUFFER);
        byte[] token = new byte[TOKEN_BUFFER];
        new HIKM().CSNBKRR2J(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(0), new byte[0],
            label64, length, token);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKRR2J failed");
        // As in generateKeyTokens, the buffer is cut to the length the verb reported.
        return Arrays.copyOf(token, length.getValue());
    }

    /**
     * The key (token or label) exported under an AES key-encrypting key (token or label): CSNBKEXJ, with the
     * rule array naming the algorithm of the exported key.
     */
    static byte[] wrapKey(int ruleCount, String rule, byte[] keyId, byte[] kekId) {
        // AES exports get a 900-byte output buffer, while DES-family exports get 64.
        return exportKey(ruleCount, rule, "TOKEN", keyId, kekId, 900);
    }

    /** The DES-family key (token or label) exported under a DES key-encrypting key as a 64-byte external token. */
    static byte[] wrapKey(String keyType, byte[] keyId, byte[] kekId) {
        // The rule is the single keyword DES, and the key type names the DES key type; the AES
        // form instead passes TOKEN as the key type.
        return exportKey(1, "DES", keyType, keyId, kekId, 64);
    }

    /** A key exported by wrapKey(int, String, ...), imported under the AES key-encrypting key: a 64-byte token. */
    static byte[] unwrapKey(int ruleCount, String rule, byte[] wrapped, byte[] kekId) {
        return importKey(ruleCount, rule, "TOKEN", wrapped, kekId, new byte[0]);
    }

    /**
     * A 64-byte external DES-family token imported under a DES key-encrypting key as the key type given, with
     * the control vector given (null: the one the external token carries).
     */
    static byte[] unwrapKey(String keyType, byte[] wrapped64, byte[] kekId, byte[] cvOrNull) {
        // A null control vector becomes an empty array, the same value the AES form always passes.
        return importKey(1, "DES", keyType, wrapped64, kekId, cvOrNull == null ? new byte[0] : cvOrNull);
    }

    /**
     * The control vector (16 bytes) of the key type with the usage, for importing under a key-encrypting key
     * that has none (CSNBCVGJ). Only unwrapping uses one.
     */
    static byte[] generateControlVector(String keyType, int opmode, String keyUsage) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // The verb fills this 16-byte buffer with the control vector built from the usage and key
        // type keywords.
        byte[] cv = new byte[16];
        new HIKM().CSNBCVGJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(1),
            Crypto.keywords(keyUsage), Crypto.keywords(keyType), cv);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBCVGJ failed");
        return cv;
    }

    /** Whether token is a variable-length token longer than the length it declares at [2-3] (none is 64 bytes). */
    static boolean needsShortening(byte[] token) {
        // Example: a 725-byte buffer whose bytes 2 and 3 are 0x01 0x2C declares 300, so it needs
        // shortening. A 64-byte token never does, whatever those bytes hold.
        return token != null && token.length > 64 && declaredLength(token) < token.length;
    }

    /** The token cut to its declared length. */
    static byte[] shorten(byte[] token) {
        // A token shorter than 4 bytes throws ArrayIndexOutOfBoundsException here. A declared
        // length greater than the array pads with zeros instead of cutting.
        return Arrays.copyOf(token, declaredLength(token));
    }

    /** Whether token is shorter than the 64 bytes of a fixed-length token. */
    static boolean needsLengthening(byte[] token) {
        return token != null && token.length < 64;
    }

    /** The token zero-padded to 64 bytes. */
    static byte[] lengthen(byte[] token) {
        // A shorter token gains trailing zeros; a longer one would be cut, which needsLengthening
        // rules out.
        return Arrays.copyOf(token, 64);
    }

    private static int declaredLength(byte[] token) {
        // Bytes 2 and 3 are read as an unsigned big-endian 16-bit value. The 0xFF masks stop sign
        // extension, so 0x80 0x00 gives 32768, not a negative number.
        return (token[2] & 0xFF) << 8 | token[3] & 0xFF;
    }

    private static byte[] exportKey(int ruleCount, String rule, String keyType, byte[] keyId, byte[] kekId,
            int outMax) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // outMax sizes both the buffer and the length holder; the verb lowers the holder to the
        // length actually written.
        hikmNativeInteger outLen = new hikmNativeInteger(outMax);
        byte[] out = new byte[outMax];
        new HIKM().CSNBKEXJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
            Crypto.keywords(rule), Crypto.keywords(keyType), new hikmNativeInteger(keyId == null ? 0 : keyId.length),
            keyId, new hikmNativeInteger(kekId.length), kekId, outLen, out);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKEXJ failed");
        return Arrays.copyOf(out, outLen.getValue());
    }

    private static byte[] importKey(int ruleCount, String rule, String keyType, byte[] wrapped, byte[] kekId,
            byte[] cv) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        // Imports here always use a 64-byte buffer, and the whole buffer is returned.
        hikmNativeInteger outLen = new hikmNativeInteger(64);
        byte[] out = new byte[64];
        new HIKM().CSNBKIMJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(ruleCount),
            Crypto.keywords(rule), Crypto.keywords(keyType), new hikmNativeInteger(wrapped.length), wrapped,
            new hikmNativeInteger(kekId.length), kekId, cv, outLen, out);
        Crypto.check(rc, rs, SymmetricKeyUtils.class, "CSNBKIMJ failed");
        return out;
    }
}
