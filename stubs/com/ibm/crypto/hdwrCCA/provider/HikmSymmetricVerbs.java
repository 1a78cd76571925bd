/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the symmetric-key verbs (key generate, token build, encipher/decipher, export/import, control vector, symmetric label store).
 * See HikmDevice for what the stand-in is.
 * This part: key generate (CSNBKGNJ, CSNBKGN2J), key token build (CSNBKTBJ) and the symmetric label store
 * (CSNBKRC2J, CSNBKRR2J). A key identifier that names no key of the kind the verb needs is
 * answered as a label not found (8/1000); a label already in the store as 8/RS_LABEL_EXISTS.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Every verb calls initialize() first, reports its result through codes(rc, rs, ...), and returns
 * at the first failed check, so caller buffers are only written once all checks have passed. Key
 * identifiers become tokens through resolve against symmetricStore, the same store that CSNBKRC2J
 * fills and CSNBKRR2J reads, so a KEK label must be created before an OPEX generate can use it.
 * The CSNBKTBJ template is read back by tokenShape when CSNBKGNJ is given key type TOKEN:
 * algorithm from byte 4, type from byte 6, wrapping mode from byte 7 and key length from byte 5.
 * Both generate verbs take a random key from newKeyToken. For OPEX, they give a copy of the token
 * the second key type and wrap it with externalToken, whose cipher comes from kekCipher. Clear key
 * copies are zero-filled once they have been used.
 */
abstract class HikmSymmetricVerbs extends HikmDevice {
    /** Wrapping mode of a token: the default method, WRAP-ECB, WRAP-ENH. */
    static final int WRAP_DEFAULT = 10;
    static final int WRAP_ECB = 11;
    static final int WRAP_ENH = 12;

    HikmSymmetricVerbs() {
    }

    /** Token type byte of a key-type keyword (DATA, CIPHER, IMPORTER, EXPORTER); -1 if unknown. */
    static int keyType(String keyword) {
        return Arrays.asList("DATA", "CIPHER", "IMPORTER", "EXPORTER").indexOf(keyword);
    }

    /** Key bytes of a key-length keyword; -1 if unknown. */
    static int keyLength(String keyword) {
        switch (keyword) {
        case "SINGLE":
        case "KEYLN8":
            return 8;
        case "DOUBLE":
        case "KEYLN16":
            return 16;
        case "TRIPLE":
        case "KEYLN24":
            return 24;
        case "KEYLN32":
            return 32;
        default:
            return -1;
        }
    }

    /** Whether a key of this many bytes fits the algorithm (DES 8/16/24, AES 16/24/32). */
    static boolean fits(int algorithm, int length) {
        return algorithm == ALG_AES ? length == 16 || length == 24 || length == 32
            : length == 8 || length == 16 || length == 24;
    }

    /** A fresh internal token with a random key (DES keys with odd parity). */
    static byte[] newKeyToken(int algorithm, int length, int type, int wrappingMode) {
        byte[] key = new byte[length];
        randomBytes(algorithm == ALG_AES ? "RANDOM" : "ODD", key, length);
        byte[] token = symmetricToken(SYMMETRIC_INTERNAL, algorithm, key, type, wrappingMode, null);
        Arrays.fill(key, (byte) 0);
        return token;
    }

    /**
     * The internal token as an external token under the KEK token (the form CSNBKEXJ gives), or null if
     * the KEK is no internal token or a DES KEK is to carry an AES key. Under a DES-family KEK a DES key
     * keeps the 64-byte layout with the key enciphered (ECB; K1 K2 K1 for a 16-byte KEK); under an AES
     * KEK: [0] 0x02, [2-3] length, [4] 0x04, [5] the key's algorithm, from 8 AESWrapPad of (type, key).
     */
    static byte[] externalToken(byte[] internal, byte[] kek) {
        if (kek.length < 64 || kek[0] != SYMMETRIC_INTERNAL || (kek[4] != ALG_AES && internal[4] == ALG_AES)) {
            return null;
        }
        byte[] key = clearKey(internal);
        try {
            if (kek[4] == ALG_AES) {
                byte[] typeAndKey = new byte[1 + key.length];
                typeAndKey[0] = internal[6];
                System.arraycopy(key, 0, typeAndKey, 1, key.length);
                byte[] wrapped = kekCipher(Cipher.ENCRYPT_MODE, kek).doFinal(typeAndKey);
                Arrays.fill(typeAndKey, (byte) 0);
                byte[] token = new byte[8 + wrapped.length];
                token[0] = SYMMETRIC_EXTERNAL;
                token[2] = (byte) (token.length >> 8);
                token[3] = (byte) token.length;
                token[4] = ALG_AES;
                token[5] = internal[4];
                System.arraycopy(wrapped, 0, token, 8, wrapped.length);
                return token;
            }
            byte[] token = internal.clone();
            token[0] = SYMMETRIC_EXTERNAL;
            System.arraycopy(kekCipher(Cipher.ENCRYPT_MODE, kek).doFinal(key), 0, token, 16, key.length);
            return token;
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }

    /**
     * A JDK cipher under the key-encrypting key's clear key: AESWrapPad for an AES KEK, else DES or DESede
     * (K1 K2 K1 for 16 bytes) in ECB mode.
     */
    static Cipher kekCipher(int opmode, byte[] kekToken) throws java.security.GeneralSecurityException {
        byte[] key = clearKey(kekToken);
        String algorithm = kekToken[4] == ALG_AES ? "AES" : key.length == 8 ? "DES" : "DESede";
        Cipher cipher = Cipher.getInstance(algorithm.equals("AES") ? "AESWrapPad" : algorithm + "/ECB/NoPadding",
            "SunJCE");
        cipher.init(opmode, new SecretKeySpec(algorithm.equals("DESede") ? desede(key) : key, algorithm));
        return cipher;
    }

    /**
     * Key generate: key form OP (one operational key into genKeyId1) or OPEX (also the same key under
     * kekId2 into genKeyId2); key length SINGLE, DOUBLE, TRIPLE or KEYLNnn; key type DATA, CIPHER, IMPORTER,
     * EXPORTER (DES), AESDATA (AES) or TOKEN (the template in the generated-key buffer gives algorithm, type
     * and wrapping mode). Generated tokens are written in place (64 bytes each).
     */
    public void CSNBKGNJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            byte[] keyForm, byte[] keyLength, byte[] keyType1, byte[] keyType2, byte[] kekId1, byte[] kekId2,
            byte[] genKeyId1, byte[] genKeyId2) {
        initialize();
        require(genKeyId1, 64);
        String form = keyword(keyForm, 0);
        int length = keyLength(keyword(keyLength, 0));
        if (!(form.equals("OP") || form.equals("OPEX")) || length < 0) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        boolean pair = form.equals("OPEX");
        if (pair) {
            require(genKeyId2, 64);
        }
        int[] first = tokenShape(keyword(keyType1, 0), genKeyId1);
        int[] second = pair ? tokenShape(keyword(keyType2, 0), genKeyId2) : first;
        if (first == null || second == null) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        if (!fits(first[0], length) || second[0] != first[0] || (first[3] >= 0 && first[3] != length)
                || (second[3] >= 0 && second[3] != length)) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        byte[] kek = null;
        if (pair) {
            kek = resolve(kekId2, symmetricStore);
            if (kek == null) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
        }
        byte[] token = newKeyToken(first[0], length, first[1], first[2]);
        if (first[3] >= 0) {
            System.arraycopy(genKeyId1, 48, token, 48, 16);
        }
        byte[] paired = null;
        if (pair) {
            byte[] copy = token.clone();
            copy[6] = (byte) second[1];
            copy[7] = (byte) second[2];
            Arrays.fill(copy, 48, 64, (byte) 0);
            if (second[3] >= 0) {
                System.arraycopy(genKeyId2, 48, copy, 48, 16);
            }
            paired = externalToken(copy, kek);
            Arrays.fill(copy, (byte) 0);
            if (paired == null || paired.length != 64) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
            System.arraycopy(paired, 0, genKeyId2, 0, 64);
        }
        System.arraycopy(token, 0, genKeyId1, 0, 64);
        codes(rc, rs, 0, 0);
    }

    /**
     * Algorithm, token type, wrapping mode and template key length (-1 without template) a CSNBKGNJ
     * key-type keyword asks for; null if unknown.
     */
    private static int[] tokenShape(String keyword, byte[] template) {
        if (keyword.equals("TOKEN")) {
            return template[0] == SYMMETRIC_INTERNAL
                ? new int[] {template[4], template[6], template[7], template[5] & 0xFF} : null;
        }
        if (keyword.equals("AESDATA")) {
            return new int[] {ALG_AES, 0, WRAP_DEFAULT, -1};
        }
        int type = keyType(keyword);
        return type < 0 ? null : new int[] {ALG_DES, type, WRAP_DEFAULT, -1};
    }

    /**
     * AES key generate 2: rule AES then OP (one operational key) or OPEX (also the same key under kek2,
     * as an external token); key types CIPHER, DATA, IMPORTER or EXPORTER. gen1Len/gen2Len give the room
     * in the buffers and come back as the token lengths (gen2Len 0 for OP).
     */
    public void CSNBKGN2J(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyBits, byte[] type1, byte[] type2,
            hikmNativeInteger kek1Len, byte[] kek1, hikmNativeInteger kek2Len, byte[] kek2,
            hikmNativeInteger gen1Len, byte[] gen1, hikmNativeInteger gen2Len, byte[] gen2) {
        initialize();
        String form = keyword(rule, 1);
        boolean pair = form.equals("OPEX");
        int firstType = keyType(keyword(type1, 0));
        int secondType = pair ? keyType(keyword(type2, 0)) : firstType;
        if (!keyword(rule, 0).equals("AES") || !(pair || form.equals("OP")) || firstType < 0 || secondType < 0) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        int length = keyBits.getValue() / 8;
        if (keyBits.getValue() % 8 != 0 || !fits(ALG_AES, length) || gen1Len.getValue() < 64) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(gen1, 64);
        byte[] token = newKeyToken(ALG_AES, length, firstType, WRAP_DEFAULT);
        byte[] paired = new byte[0];
        if (pair) {
            require(kek2, kek2Len.getValue());
            byte[] kek = resolve(Arrays.copyOf(kek2, kek2Len.getValue()), symmetricStore);
            if (kek == null) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
            byte[] copy = token.clone();
            copy[6] = (byte) secondType;
            paired = externalToken(copy, kek);
            Arrays.fill(copy, (byte) 0);
            if (paired == null) {
                codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
                return;
            }
            if (gen2Len.getValue() < paired.length) {
                codes(rc, rs, RC_ERROR, RS_LENGTH);
                return;
            }
            require(gen2, paired.length);
            System.arraycopy(paired, 0, gen2, 0, paired.length);
        }
        System.arraycopy(token, 0, gen1, 0, 64);
        gen1Len.setValue(64);
        gen2Len.setValue(paired.length);
        codes(rc, rs, 0, 0);
    }

    /**
     * Key token build: an internal DES token without key (a template for CSNBKGNJ key type TOKEN).
     * Rule keywords: INTERNAL and one of SINGLE, DOUBLE, TRIPLE (both needed), WRAP-ECB or WRAP-ENH
     * (absent: the default wrapping method); key type DATA, CIPHER, IMPORTER or EXPORTER. The control
     * vector is copied into the token as given; keyValue is not read (no KEY keyword is offered).
     */
    public void CSNBKTBJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] token64, byte[] keyType8, byte[] keyValue,
            byte[] cv16) {
        initialize();
        require(token64, 64);
        boolean internal = false;
        int length = -1;
        int wrappingMode = WRAP_DEFAULT;
        for (int i = 0; i < ruleCount.getValue(); i++) {
            String word = keyword(rule, i);
            if (word.equals("INTERNAL")) {
                internal = true;
            } else if (keyLength(word) > 0 && !word.startsWith("KEYLN")) {
                length = keyLength(word);
            } else if (word.equals("WRAP-ECB") || word.equals("WRAP-ENH")) {
                wrappingMode = word.equals("WRAP-ECB") ? WRAP_ECB : WRAP_ENH;
            } else {
                codes(rc, rs, RC_ERROR, RS_KEYWORD);
                return;
            }
        }
        int type = keyType(keyword(keyType8, 0));
        if (!internal || length < 0 || type < 0) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        byte[] token = symmetricToken(SYMMETRIC_INTERNAL, ALG_DES, new byte[length], type, wrappingMode, cv16);
        System.arraycopy(token, 0, token64, 0, 64);
        codes(rc, rs, 0, 0);
    }

    /** Symmetric key store create: stores the token (internal or external, len bytes) under a new label. */
    public void CSNBKRC2J(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label64, hikmNativeInteger len, byte[] token) {
        initialize();
        int length = len.getValue();
        if (length <= 0) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(token, length);
        if ((label64[0] & 0xFF) <= 0x20 || (label64[0] & 0xFF) == 0xFF
                || (token[0] != SYMMETRIC_INTERNAL && token[0] != SYMMETRIC_EXTERNAL)) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        create(symmetricStore, rc, rs, label64, Arrays.copyOf(token, length));
    }

    /** Symmetric key store read: the token under the label; len gives the room and comes back as its length. */
    public void CSNBKRR2J(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] label64, hikmNativeInteger len, byte[] token) {
        initialize();
        read(symmetricStore, rc, rs, label64, len, token);
    }
}
