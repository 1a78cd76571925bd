/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the symmetric encipher/decipher,
 * key export/import under a key-encrypting key, and control-vector verbs.
 * See HikmDevice for what the stand-in is.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class HikmCipherVerbs extends HikmSymmetricVerbs {
    /** Key types of a symmetric token (byte 6), by code. */
    static final List<String> KEY_TYPES = List.of("DATA", "CIPHER", "IMPORTER", "EXPORTER");
    /** Control-vector usage keywords, by bit. */
    static final List<String> USAGES = List.of("ENCIPHER", "DECIPHER", "IMPORT", "EXPORT");

    HikmCipherVerbs() {
    }

    /**
     * Symmetric key encipher. Rule array: AES; CBC|ECB; KEY-CLR (keyId is the clear key) | KEYIDENT (keyId
     * is an internal AES token or a label); INITIAL|CONTINUE|FINAL|ONLY. in is whole blocks; CBC starts
     * from iv (INITIAL, ONLY) or from the chain area (CONTINUE, FINAL), and the last cipher block is left in
     * the chain area for the next part. outLen: capacity in, bytes written out.
     */
    public void CSNBSYEJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLen,
            byte[] iv, hikmNativeInteger chainLen, byte[] chain32, hikmNativeInteger inLen, byte[] in,
            hikmNativeInteger outLen, byte[] out) {
        initialize();
        symmetric(Cipher.ENCRYPT_MODE, rc, rs, rule, keyIdLen.getValue(), keyId, ivLen.getValue(), iv, chain32,
            inLen.getValue(), in, outLen, out);
    }

    /** Symmetric key decipher: as CSNBSYEJ; the last input block is left in the chain area. */
    public void CSNBSYDJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger keyIdLen, byte[] keyId,
            hikmNativeInteger keyParmsLen, byte[] keyParms, hikmNativeInteger blockSize, hikmNativeInteger ivLen,
            byte[] iv, hikmNativeInteger chainLen, byte[] chain32, hikmNativeInteger inLen, byte[] in,
            hikmNativeInteger outLen, byte[] out) {
        initialize();
        symmetric(Cipher.DECRYPT_MODE, rc, rs, rule, keyIdLen.getValue(), keyId, ivLen.getValue(), iv, chain32,
            inLen.getValue(), in, outLen, out);
    }

    private static void symmetric(int opmode, hikmNativeInteger rc, hikmNativeInteger rs, byte[] rule,
            int keyIdLen, byte[] keyId, int ivLen, byte[] iv, byte[] chain32, int inLen, byte[] in,
            hikmNativeInteger outLen, byte[] out) {
        String mode = keyword(rule, 1);
        String form = keyword(rule, 2);
        String part = keyword(rule, 3);
        boolean first = part.equals("INITIAL") || part.equals("ONLY");
        // Only AES in CBC or ECB on whole blocks without padding is accepted here, and keyParms
        // and blockSize are ignored. The CCA symmetric key encipher service also accepts padding
        // rules such as PKCS-PAD.
        if (!keyword(rule, 0).equals("AES") || !(mode.equals("CBC") || mode.equals("ECB"))
                || !(form.equals("KEY-CLR") || form.equals("KEYIDENT"))
                || !(first || part.equals("CONTINUE") || part.equals("FINAL"))) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        require(keyId, keyIdLen);
        require(chain32, 32);
        require(in, inLen);
        require(out, outLen.getValue());
        byte[] key = form.equals("KEY-CLR") ? Arrays.copyOf(keyId, keyIdLen) : internalKey(keyId, ALG_AES);
        if (key == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        boolean cbc = mode.equals("CBC");
        if (inLen % 16 != 0 || outLen.getValue() < inLen || (cbc && first && ivLen != 16)) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        if (cbc && first) {
            require(iv, 16);
        }
        byte[] start = first ? iv : chain32;
        byte[] next = opmode == Cipher.DECRYPT_MODE && inLen > 0 ? Arrays.copyOfRange(in, inLen - 16, inLen) : null;
        try {
            Cipher cipher = Cipher.getInstance("AES/" + mode + "/NoPadding", "SunJCE");
            cipher.init(opmode, new SecretKeySpec(key, "AES"), cbc ? new IvParameterSpec(start, 0, 16) : null);
            cipher.doFinal(in, 0, inLen, out, 0);
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        if (inLen > 0) {
            System.arraycopy(next != null ? next : out, next != null ? 0 : inLen - 16, chain32, 0, 16);
        }
        outLen.setValue(inLen);
        codes(rc, rs, 0, 0);
    }

    /**
     * Key export: the key named by srcKeyId (an internal token or label) under the key-encrypting key kekId.
     * Rule array: AES|DES, the algorithm of the exported key. keyType8: TOKEN (the token's own type) or the
     * token's type (DATA, CIPHER, IMPORTER, EXPORTER). Under a DES KEK, a DES key becomes a 64-byte external
     * token (flag 0x02, key enciphered in place); under an AES KEK, [0] 0x02, [2-3] length, [4] 0x04, [5] the
     * key's algorithm, then from 8 the JDK's AESWrapPad of (type, key). outLen: capacity in, length out.
     */
    public void CSNBKEXJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] keyType8, hikmNativeInteger srcLen, byte[] srcKeyId,
            hikmNativeInteger kekLen, byte[] kekId, hikmNativeInteger outLen, byte[] out) {
        initialize();
        int algorithm = algorithm(keyword(rule, 0));
        byte[] source = resolve(srcKeyId, symmetricStore);
        byte[] kek = resolve(kekId, symmetricStore);
        String keyType = keyword(keyType8, 0);
        if (algorithm < 0 || !(keyType.equals("TOKEN") || KEY_TYPES.contains(keyType))) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        if (!isInternal(source, algorithm) || !isInternal(kek, -1)
                || (!keyType.equals("TOKEN") && KEY_TYPES.indexOf(keyType) != source[6])) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        byte[] external = externalToken(source, kek);
        if (external == null) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        output(rc, rs, external, outLen, out);
    }

    /**
     * Key import: an external token made by CSNBKEXJ, deciphered under kekId, as a 64-byte internal token.
     * Rule array: AES|DES, the algorithm of the imported key. keyType8: TOKEN (the type the external token
     * carries) or DATA, CIPHER, IMPORTER, EXPORTER (the imported key's type). cv16orEmpty: 16 bytes become
     * the imported key's control vector; empty keeps the external token's (none under an AES KEK).
     */
    public void CSNBKIMJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] keyType8, hikmNativeInteger srcLen, byte[] src,
            hikmNativeInteger kekLen, byte[] kekId, byte[] cv16orEmpty, hikmNativeInteger outLen, byte[] out) {
        initialize();
        int algorithm = algorithm(keyword(rule, 0));
        String keyType = keyword(keyType8, 0);
        if (algorithm < 0 || !(keyType.equals("TOKEN") || KEY_TYPES.contains(keyType))) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        byte[] kek = resolve(kekId, symmetricStore);
        if (!isInternal(kek, -1)) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        int length = srcLen.getValue();
        require(src, length);
        boolean aesKek = kek[4] == ALG_AES;
        boolean wellFormed = aesKek
            ? length >= 8 && src[4] == ALG_AES && src[5] == algorithm
                && ((src[2] & 0xFF) << 8 | src[3] & 0xFF) == length
            : length == 64 && algorithm == ALG_DES && src[4] == ALG_DES && List.of(8, 16, 24).contains(src[5] & 0xFF);
        if (!wellFormed || src[0] != SYMMETRIC_EXTERNAL || outLen.getValue() < 64
                || (cv16orEmpty.length != 0 && cv16orEmpty.length != 16)) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        byte[] token;
        try {
            if (aesKek) {
                byte[] typeAndKey = kekCipher(Cipher.DECRYPT_MODE, kek).doFinal(src, 8, length - 8);
                token = symmetricToken(SYMMETRIC_INTERNAL, algorithm,
                    Arrays.copyOfRange(typeAndKey, 1, typeAndKey.length), typeAndKey[0], WRAP_DEFAULT, null);
                Arrays.fill(typeAndKey, (byte) 0);
            } else {
                token = Arrays.copyOf(src, 64);
                byte[] key = kekCipher(Cipher.DECRYPT_MODE, kek).doFinal(src, 16, src[5] & 0xFF);
                System.arraycopy(key, 0, token, 16, key.length);
                token[0] = SYMMETRIC_INTERNAL;
            }
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_KEY_CHECK);
            return;
        }
        if (!keyType.equals("TOKEN")) {
            token[6] = (byte) KEY_TYPES.indexOf(keyType);
        }
        if (cv16orEmpty.length == 16) {
            System.arraycopy(cv16orEmpty, 0, token, 48, 16);
        }
        output(rc, rs, token, outLen, out);
    }

    /**
     * Control vector generate: keyType8 DATA|CIPHER|IMPORTER|EXPORTER, then ruleCount usage keywords
     * (ENCIPHER, DECIPHER for DATA and CIPHER keys; IMPORT for importers; EXPORT for exporters). The
     * control vector is [0] the type's code, [1] one bit per usage (in the order above), then zeros.
     */
    public void CSNBCVGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] keyType8, byte[] cv16) {
        initialize();
        require(cv16, 16);
        int type = KEY_TYPES.indexOf(keyword(keyType8, 0));
        int bits = 0;
        for (int i = 0; i < ruleCount.getValue(); i++) {
            int usage = USAGES.indexOf(keyword(rule, i));
            if (usage < 0 || type < 0 || (type < 2 ? usage > 1 : usage != type)) {
                codes(rc, rs, RC_ERROR, RS_KEYWORD);
                return;
            }
            bits |= 1 << usage;
        }
        if (bits == 0) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        // The control vector made here holds only a type code in byte 0 and usage bits in byte 1.
        // The CCA control vector generate service builds vectors in its own bit layout, so the
        // bytes differ from a device's.
        Arrays.fill(cv16, 0, 16, (byte) 0);
        cv16[0] = (byte) type;
        cv16[1] = (byte) bits;
        codes(rc, rs, 0, 0);
    }

    /** ALG_AES or ALG_DES for the keyword AES or DES; -1 otherwise. */
    private static int algorithm(String keyword) {
        return keyword.equals("AES") ? ALG_AES : keyword.equals("DES") ? ALG_DES : -1;
    }

    /** Whether token is an internal symmetric token of the algorithm (any, for -1). */
    private static boolean isInternal(byte[] token, int algorithm) {
        return token != null && token.length >= 64 && token[0] == SYMMETRIC_INTERNAL
            && (algorithm < 0 || token[4] == algorithm);
    }

    /** The clear key of the internal token of the algorithm that keyId names, or null. */
    private static byte[] internalKey(byte[] keyId, int algorithm) {
        byte[] token = resolve(keyId, symmetricStore);
        return isInternal(token, algorithm) ? clearKey(token) : null;
    }
}
