/*
 * Device stand-in for the cryptographic coprocessor (part of HIKM): the TR-31 key-block verbs.
 * See HikmDevice for what the stand-in is.
 * Key blocks follow the public TR-31 format (ANSI X9.143), key block version B only: a 16-byte header,
 * optional blocks (id, two hex digits of length, data) padded by a PB block to a multiple of 8, then in
 * uppercase hex the key data (2-byte key length in bits, key, padding) enciphered by TDES-CBC under the
 * derived encryption key with the MAC as IV, and the 8-byte TDES-CMAC under the derived MAC key over the
 * header, the optional blocks and the clear key data. Both keys are derived from the TDES key-encrypting key
 * by TDES-CMAC in counter mode.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The TR-31 verbs build on the cipher verbs this class extends, and they reach symmetricStore
 * through desToken, which accepts only internal DES tokens with 8, 16 or 24 key bytes. Export and
 * import run the same steps in opposite directions: deriveKey turns the KEK's clear key into the
 * encryption key and the MAC key, cmac computes the MAC, and cbc enciphers or deciphers the key
 * data with that MAC as IV. Import compares the two MACs with MessageDigest.isEqual and answers a
 * mismatch with RS_KEY_CHECK. Parsing rests on three helpers: blockLength reads the four decimal
 * length digits and limits them to the caller's length, nextBlock steps over one optional block
 * using its two hex length digits, and keyDataStart walks the counted optional blocks to find
 * where the hex key data begins. CSNBT31XJ takes the buffer that CSNBT31OJ appends to as opt, but
 * it recounts the blocks itself instead of using numOpt. CSNBT31PJ and CSNBT31RJ only read the
 * header and the optional blocks, so they need no key.
 */
abstract class HikmTr31Verbs extends HikmCipherVerbs {
    /** Export keywords: key usage (D0 data encryption, K0 key encryption), mode of use, exportability. */
    private static final Map<String, String> T31_USAGES = Map.of("ENC", "D0", "KEK", "K0");
    private static final Map<String, String> T31_MODES = Map.of("ENCDEC", "B", "ENC-ONLY", "E", "DEC-ONLY", "D");
    private static final Map<String, String> T31_EXPORTS = Map.of("EXP-ANY", "E", "EXP-NONE", "N", "EXP-TRST", "S");
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    HikmTr31Verbs() {
    }

    /**
     * TR-31 export: the DES key srcKeyId (internal token or label) as a version B key block under the TDES
     * key-encrypting key wrapKekId. Rule array: VARDRV-B; ENC|KEK; ENCDEC|ENC-ONLY|DEC-ONLY;
     * EXP-ANY|EXP-NONE|EXP-TRST. keyVersion: the header's two key version characters. keyFieldLen: bytes the
     * key is padded to (at least the key's length). opt: optional blocks made by CSNBT31OJ. tr31Len: capacity
     * in, block length out.
     */
    public void CSNBT31XJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] keyVersion, hikmNativeInteger keyFieldLen,
            hikmNativeInteger srcLen, byte[] srcKeyId, hikmNativeInteger unwrapKekLen, byte[] unwrapKekId,
            hikmNativeInteger wrapKekLen, byte[] wrapKekId, hikmNativeInteger optLen, byte[] opt,
            hikmNativeInteger tr31Len, byte[] tr31) {
        initialize();
        String usage = T31_USAGES.get(keyword(rule, 1));
        String mode = T31_MODES.get(keyword(rule, 2));
        String export = T31_EXPORTS.get(keyword(rule, 3));
        if (!keyword(rule, 0).equals("VARDRV-B") || usage == null || mode == null || export == null) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        require(keyVersion, 2);
        require(srcKeyId, srcLen.getValue());
        require(wrapKekId, wrapKekLen.getValue());
        require(opt, optLen.getValue());
        byte[] source = desToken(srcKeyId, 8);
        byte[] kek = desToken(wrapKekId, 16);
        if (source == null || kek == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        byte[] key = clearKey(source);
        int optEnd = optLen.getValue();
        int count = 0;
        for (int pos = 0; pos < optEnd; count++) {
            pos = nextBlock(opt, pos, optEnd);
            if (pos < 0) {
                codes(rc, rs, RC_ERROR, RS_LENGTH);
                return;
            }
        }
        int padBlock = (16 + optEnd) % 8 == 0 ? 0 : 4 + (8 - (16 + optEnd + 4) % 8) % 8;
        count += padBlock > 0 ? 1 : 0;
        int dataLen = (2 + keyFieldLen.getValue() + 7) / 8 * 8;
        int length = 16 + optEnd + padBlock + 2 * dataLen + 16;
        if (count > 99 || keyFieldLen.getValue() < key.length || length > 9999 || length > tr31Len.getValue()) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(tr31, length);
        String header = String.format("B%04d%s%s%s%s%s%02d00", length, usage, key.length == 8 ? "D" : "T", mode,
            new String(keyVersion, 0, 2, StandardCharsets.ISO_8859_1), export, count);
        String pad = padBlock == 0 ? "" : String.format("PB%02X", padBlock) + "0".repeat(padBlock - 4);
        byte[] clear = new byte[dataLen];
        random.nextBytes(clear);
        clear[0] = (byte) (key.length * 8 >> 8);
        clear[1] = (byte) (key.length * 8);
        System.arraycopy(key, 0, clear, 2, key.length);
        byte[] authenticated = (header + new String(opt, 0, optEnd, StandardCharsets.ISO_8859_1) + pad)
            .getBytes(StandardCharsets.ISO_8859_1);
        try {
            byte[] mac = cmac(deriveKey(clearKey(kek), 1), concat(authenticated, clear));
            byte[] enciphered = cbc(Cipher.ENCRYPT_MODE, deriveKey(clearKey(kek), 0), mac, clear);
            byte[] block = concat(authenticated, (HEX.formatHex(enciphered) + HEX.formatHex(mac))
                .getBytes(StandardCharsets.ISO_8859_1));
            System.arraycopy(block, 0, tr31, 0, length);
        } catch (GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        } finally {
            Arrays.fill(clear, (byte) 0);
            Arrays.fill(key, (byte) 0);
        }
        tr31Len.setValue(length);
        codes(rc, rs, 0, 0);
    }

    /**
     * TR-31 import: the key of a version B block (usage D0 or K0, algorithm D or T), with its MAC checked
     * under the TDES key-encrypting key unwrapKekId, as a 64-byte internal DES token in out (outLen 64).
     * Rule array: INTERNAL, then for a K0 block EXPORTER|IMPORTER (the imported key's type); a D0 block
     * becomes a CIPHER key. numOpt: the block's number of optional blocks.
     */
    public void CSNBT31IJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger tr31Len, byte[] tr31,
            hikmNativeInteger unwrapKekLen, byte[] unwrapKekId, hikmNativeInteger wrapKekLen, byte[] wrapKekId,
            hikmNativeInteger outLen, byte[] out, hikmNativeInteger numOpt, hikmNativeInteger cvSource,
            hikmNativeInteger protMethod) {
        initialize();
        String keyType = ruleCount.getValue() > 1 ? keyword(rule, 1) : null;
        if (!keyword(rule, 0).equals("INTERNAL")
                || !(keyType == null || keyType.equals("EXPORTER") || keyType.equals("IMPORTER"))) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        require(unwrapKekId, unwrapKekLen.getValue());
        byte[] kek = desToken(unwrapKekId, 16);
        if (kek == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        int length = blockLength(tr31, tr31Len.getValue());
        int start = keyDataStart(tr31, length);
        if (start < 0 || tr31[0] != 'B' || (length - start) % 16 != 0 || length - start < 32 || outLen.getValue() < 64) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        String usage = new String(tr31, 5, 2, StandardCharsets.ISO_8859_1);
        int type = usage.equals("D0") && keyType == null ? KEY_TYPES.indexOf("CIPHER")
            : usage.equals("K0") && keyType != null ? KEY_TYPES.indexOf(keyType) : -1;
        if (type < 0) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        byte[] clear = null;
        try {
            byte[] data = HEX.parseHex(new String(tr31, start, length - start, StandardCharsets.ISO_8859_1));
            byte[] mac = Arrays.copyOfRange(data, data.length - 8, data.length);
            clear = cbc(Cipher.DECRYPT_MODE, deriveKey(clearKey(kek), 0), mac, Arrays.copyOf(data, data.length - 8));
            if (!MessageDigest.isEqual(mac, cmac(deriveKey(clearKey(kek), 1), concat(Arrays.copyOf(tr31, start), clear)))) {
                codes(rc, rs, RC_ERROR, RS_KEY_CHECK);
                return;
            }
            int keyLength = ((clear[0] & 0xFF) << 8 | clear[1] & 0xFF) / 8;
            if (keyLength > clear.length - 2 || tr31[7] != (keyLength == 8 ? 'D' : 'T')
                    || !(keyLength == 8 || keyLength == 16 || keyLength == 24)) {
                codes(rc, rs, RC_ERROR, RS_LENGTH);
                return;
            }
            require(out, 64);
            byte[] token = symmetricToken(SYMMETRIC_INTERNAL, ALG_DES, Arrays.copyOfRange(clear, 2, 2 + keyLength),
                type, WRAP_DEFAULT, null);
            System.arraycopy(token, 0, out, 0, 64);
            Arrays.fill(token, (byte) 0);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        } finally {
            if (clear != null) {
                Arrays.fill(clear, (byte) 0);
            }
        }
        outLen.setValue(64);
        numOpt.setValue(number(tr31, 12, 2, 10));
        codes(rc, rs, 0, 0);
    }

    /**
     * TR-31 optional block: appends id, two uppercase hex digits of (4 + dataLen) and data at optLen in opt
     * (bufLen bytes), and counts it in numOpt. No keyword.
     */
    public void CSNBT31OJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger bufLen, hikmNativeInteger optLen, byte[] opt,
            hikmNativeInteger numOpt, byte[] id, hikmNativeInteger dataLen, byte[] data) {
        initialize();
        int at = optLen.getValue();
        int length = 4 + dataLen.getValue();
        require(id, 2);
        require(data, dataLen.getValue());
        if (at < 0 || length > 0xFF || at + length > bufLen.getValue()) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(opt, at + length);
        System.arraycopy(id, 0, opt, at, 2);
        System.arraycopy(String.format("%02X", length).getBytes(StandardCharsets.ISO_8859_1), 0, opt, at + 2, 2);
        System.arraycopy(data, 0, opt, at + 4, length - 4);
        optLen.setValue(at + length);
        numOpt.setValue(numOpt.getValue() + 1);
        codes(rc, rs, 0, 0);
    }

    /**
     * TR-31 parse: the header fields of a key block of any version (version, length, usage, algorithm, mode
     * of use, key version, exportability, number of optional blocks). No keyword.
     */
    public void CSNBT31PJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger tr31Len, byte[] tr31, byte[] version1,
            hikmNativeInteger blockLen, byte[] usage2, byte[] alg1, byte[] mode1, byte[] keyVersion2, byte[] export1,
            hikmNativeInteger numOpt) {
        initialize();
        int length = blockLength(tr31, tr31Len.getValue());
        if (length < 0) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(version1, 1);
        require(usage2, 2);
        require(alg1, 1);
        require(mode1, 1);
        require(keyVersion2, 2);
        require(export1, 1);
        version1[0] = tr31[0];
        System.arraycopy(tr31, 5, usage2, 0, 2);
        alg1[0] = tr31[7];
        mode1[0] = tr31[8];
        System.arraycopy(tr31, 9, keyVersion2, 0, 2);
        export1[0] = tr31[11];
        blockLen.setValue(length);
        numOpt.setValue(number(tr31, 12, 2, 10));
        codes(rc, rs, 0, 0);
    }

    /**
     * TR-31 optional data read. Rule array INFO: the ids and lengths (with the 4-byte prefix) of the block's
     * optional blocks into ids and lens, their number into numOpt (capacity in). DATA: the data of the
     * optional block id, without prefix, into data (dataLen: capacity in, length out).
     */
    public void CSNBT31RJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger tr31Len, byte[] tr31, byte[] id,
            hikmNativeInteger numOpt, byte[][] ids, char[] lens, hikmNativeInteger dataLen, byte[] data) {
        initialize();
        String action = keyword(rule, 0);
        if (!action.equals("INFO") && !action.equals("DATA")) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        int length = blockLength(tr31, tr31Len.getValue());
        int count = length < 0 ? -1 : number(tr31, 12, 2, 10);
        boolean info = action.equals("INFO");
        if (count < 0 || (info && (numOpt.getValue() < count || ids.length < count || lens.length < count))) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        if (!info) {
            require(id, 2);
        }
        for (int i = 0, pos = 16; i < count; i++) {
            int next = nextBlock(tr31, pos, length);
            if (next < 0) {
                codes(rc, rs, RC_ERROR, RS_LENGTH);
                return;
            }
            if (info) {
                require(ids[i], 2);
                System.arraycopy(tr31, pos, ids[i], 0, 2);
                lens[i] = (char) (next - pos);
            } else if (tr31[pos] == id[0] && tr31[pos + 1] == id[1]) {
                if (next - pos - 4 > dataLen.getValue()) {
                    codes(rc, rs, RC_ERROR, RS_LENGTH);
                    return;
                }
                require(data, next - pos - 4);
                System.arraycopy(tr31, pos + 4, data, 0, next - pos - 4);
                dataLen.setValue(next - pos - 4);
                codes(rc, rs, 0, 0);
                return;
            }
            pos = next;
        }
        if (!info) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        numOpt.setValue(count);
        codes(rc, rs, 0, 0);
    }

    /** The internal DES token keyId names, if its key has at least minLength bytes; else null. */
    private static byte[] desToken(byte[] keyId, int minLength) {
        byte[] token = resolve(keyId, symmetricStore);
        return token != null && token.length >= 64 && token[0] == SYMMETRIC_INTERNAL && token[4] == ALG_DES
            && (token[5] == 8 || token[5] == 16 || token[5] == 24) && token[5] >= minLength ? token : null;
    }

    /** The unsigned number in digits of the radix at data[off, off+len), or -1. */
    private static int number(byte[] data, int off, int len, int radix) {
        int value = 0;
        for (int i = off; i < off + len; i++) {
            int digit = Character.digit((char) (data[i] & 0xFF), radix);
            if (digit < 0) {
                return -1;
            }
            value = value * radix + digit;
        }
        return value;
    }

    /** The length the header of the block gives, or -1 if unreadable, under 16 or over available. */
    private static int blockLength(byte[] tr31, int available) {
        require(tr31, available);
        int length = available >= 16 ? number(tr31, 1, 4, 10) : -1;
        return length >= 16 && length <= available && number(tr31, 12, 2, 10) >= 0 ? length : -1;
    }

    /** The offset just past the optional block at pos, or -1 if it does not fit before end. */
    private static int nextBlock(byte[] data, int pos, int end) {
        int length = pos + 4 <= end ? number(data, pos + 2, 2, 16) : -1;
        return length >= 4 && pos + length <= end ? pos + length : -1;
    }

    /** The offset of the key data: past the header and the optional blocks it counts; -1 if they do not fit. */
    private static int keyDataStart(byte[] tr31, int length) {
        int pos = length < 0 ? -1 : 16;
        for (int i = number(tr31, 12, 2, 10); i > 0 && pos >= 0; i--) {
            pos = nextBlock(tr31, pos, length);
        }
        return pos;
    }

    /** The key-block encryption (usage 0) or MAC (usage 1) key derived from the TDES key by CMAC in counter mode. */
    private static byte[] deriveKey(byte[] kbpk, int usage) throws GeneralSecurityException {
        byte[] derived = new byte[kbpk.length];
        for (int counter = 1; counter <= kbpk.length / 8; counter++) {
            byte[] input = { (byte) counter, 0, (byte) usage, 0, 0, (byte) (kbpk.length == 24 ? 1 : 0),
                0, (byte) (kbpk.length * 8) };
            System.arraycopy(cmac(kbpk, input), 0, derived, (counter - 1) * 8, 8);
        }
        return derived;
    }

    /** TDES-CMAC (NIST SP 800-38B, 64-bit block) of data under the 16- or 24-byte key. */
    private static byte[] cmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(desede(key), "DESede"));
        byte[] subkey = shift(des.doFinal(new byte[8]));
        boolean whole = data.length > 0 && data.length % 8 == 0;
        subkey = whole ? subkey : shift(subkey);
        int blocks = Math.max(1, (data.length + 7) / 8);
        byte[] last = Arrays.copyOfRange(data, (blocks - 1) * 8, blocks * 8);
        if (!whole) {
            last[data.length - (blocks - 1) * 8] = (byte) 0x80;
        }
        byte[] chain = new byte[8];
        for (int i = 0; i < blocks; i++) {
            for (int j = 0; j < 8; j++) {
                chain[j] ^= i < blocks - 1 ? data[i * 8 + j] : (byte) (last[j] ^ subkey[j]);
            }
            chain = des.doFinal(chain);
        }
        return chain;
    }

    /** The CMAC subkey step: shift left one bit, and xor 0x1B into the last byte if a bit fell out. */
    private static byte[] shift(byte[] block) {
        byte[] shifted = new byte[8];
        for (int i = 0; i < 8; i++) {
            shifted[i] = (byte) (block[i] << 1 | (i < 7 ? (block[i + 1] & 0xFF) >>> 7 : 0));
        }
        shifted[7] ^= (block[0] & 0x80) != 0 ? 0x1B : 0;
        return shifted;
    }

    private static byte[] cbc(int opmode, byte[] key, byte[] iv, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding", "SunJCE");
        cipher.init(opmode, new SecretKeySpec(desede(key), "DESede"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
