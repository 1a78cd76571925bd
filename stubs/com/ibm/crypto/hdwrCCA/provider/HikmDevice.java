/*
 * Device stand-in for the cryptographic coprocessor (base of HIKM). No hardware is driven: each verb
 * does its work with the JDK's own providers. This stand-in has no master key, so its key tokens carry
 * the key material in clear. It keeps two in-memory label stores (symmetric keys; key pairs).
 * This part holds the common plumbing (return codes, rule-array keywords, label stores) and the
 * random-number and query verbs. Verbs write their outputs in place; a null or short array throws
 * IllegalArgumentException.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class HikmDevice {
    static final int RC_ERROR = 8;
    static final int RS_KEYWORD = 33;
    static final int RS_LENGTH = 72;
    static final int RS_LABEL_NOT_FOUND = 1000;
    /** Own reason codes: a wrapped key fails its integrity check under the key-encrypting key; the label
     * is in its store already; a key token or key values the verb cannot use. */
    static final int RS_KEY_CHECK = 1001;
    static final int RS_LABEL_EXISTS = 1002;
    static final int RS_KEY_TOKEN = 1003;
    static final int RC_WARNING = 4;
    static final int RS_BAD_SIGNATURE = 429;

    /** The level the stand-in reports, and its feature bits (all features present). */
    static final String LEVEL = "STAND-IN";
    static final int ALL_FEATURES = 0xF;

    static java.security.SecureRandom random;
    /** Label (64 bytes as ISO-8859-1 text) to symmetric key token. */
    static Map<String, byte[]> symmetricStore;
    /** Label to key-pair token. */
    static Map<String, byte[]> keyPairStore;

    HikmDevice() {
    }

    /**
     * The label stores start empty in each JVM. On ICSF, labelled tokens are kept in the CKDS and
     * PKDS key data sets, which last across runs.
     */
    public static synchronized void initialize() {
        if (random == null) {
            symmetricStore = new ConcurrentHashMap<>();
            keyPairStore = new ConcurrentHashMap<>();
            random = new java.security.SecureRandom();
        }
    }

    /** Internal symmetric token (64 bytes), with the key in clear at 16 and the control vector at 48. */
    static final int SYMMETRIC_INTERNAL = 0x01;
    static final int SYMMETRIC_EXTERNAL = 0x02;
    static final int ALG_DES = 0x00;
    static final int ALG_AES = 0x04;
    static final int KEY_PAIR_INTERNAL = 0x1F;
    static final int KEY_PAIR_EXTERNAL = 0x1E;

    static byte[] symmetricToken(int flag, int algorithm, byte[] key, int type, int wrappingMode, byte[] cv) {
        byte[] token = new byte[64];
        token[0] = (byte) flag;
        token[4] = (byte) algorithm;
        token[5] = (byte) key.length;
        token[6] = (byte) type;
        token[7] = (byte) wrappingMode;
        System.arraycopy(key, 0, token, 16, key.length);
        if (cv != null) {
            System.arraycopy(cv, 0, token, 48, Math.min(16, cv.length));
        }
        return token;
    }

    /** The clear key a symmetric token carries. */
    static byte[] clearKey(byte[] token) {
        return java.util.Arrays.copyOfRange(token, 16, 16 + (token[5] & 0xFF));
    }

    /** A key identifier as a token: a token stays as it is; a 64-byte label is looked up; null if unknown. */
    static byte[] resolve(byte[] keyId, Map<String, byte[]> store) {
        if (keyId == null || keyId.length == 0) {
            return null;
        }
        int flag = keyId[0] & 0xFF;
        if (flag == SYMMETRIC_INTERNAL || flag == SYMMETRIC_EXTERNAL || flag == KEY_PAIR_INTERNAL
                || flag == KEY_PAIR_EXTERNAL) {
            return keyId;
        }
        return keyId.length < 64 ? null : store.get(label(keyId));
    }

    /** A 16-byte triple-DES key as the JDK's 24 bytes (K1 K2 K1); a 24-byte key as it is. */
    static byte[] desede(byte[] key) {
        byte[] full = java.util.Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, full, 16, 8);
        }
        return full;
    }

    /** Hands result over in out, outLen giving the room and coming back as the length used. */
    static void output(hikmNativeInteger rc, hikmNativeInteger rs, byte[] result, hikmNativeInteger outLen,
            byte[] out) {
        if (result.length > outLen.getValue()) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(out, result.length);
        System.arraycopy(result, 0, out, 0, result.length);
        outLen.setValue(result.length);
        codes(rc, rs, 0, 0);
    }

    /** Store read: the token under the label; len gives the room and comes back as its length. */
    static void read(Map<String, byte[]> store, hikmNativeInteger rc, hikmNativeInteger rs, byte[] label64,
            hikmNativeInteger len, byte[] token) {
        byte[] stored = store.get(label(label64));
        if (stored == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
            return;
        }
        output(rc, rs, stored, len, token);
    }

    /** Store create: the token under a new label; a label already stored gives 8/RS_LABEL_EXISTS. */
    static void create(Map<String, byte[]> store, hikmNativeInteger rc, hikmNativeInteger rs, byte[] label64,
            byte[] token) {
        codes(rc, rs, 0, 0);
        if (store.putIfAbsent(label(label64), token) != null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_EXISTS);
        }
    }

    /** Store delete: removes the label and its token. */
    static void delete(Map<String, byte[]> store, hikmNativeInteger rc, hikmNativeInteger rs, byte[] label64) {
        codes(rc, rs, 0, 0);
        if (store.remove(label(label64)) == null) {
            codes(rc, rs, RC_ERROR, RS_LABEL_NOT_FOUND);
        }
    }

    /** The keyword in rule-array slot i (bytes 8i..8i+8, missing bytes read as blanks), trimmed. */
    static String keyword(byte[] rule, int slot) {
        if (rule == null || rule.length <= slot * 8) {
            return "";
        }
        int end = Math.min(rule.length, slot * 8 + 8);
        return new String(rule, slot * 8, end - slot * 8, StandardCharsets.ISO_8859_1).trim();
    }

    static void codes(hikmNativeInteger rc, hikmNativeInteger rs, int returnCode, int reasonCode) {
        rc.setValue(returnCode);
        rs.setValue(reasonCode);
    }

    static void require(byte[] array, int length) {
        if (array == null || array.length < length) {
            throw new IllegalArgumentException("array missing or shorter than " + length + " bytes");
        }
    }

    static String label(byte[] label64) {
        require(label64, 64);
        return new String(label64, 0, 64, StandardCharsets.ISO_8859_1);
    }

    /** Fills out with random bytes of the form a RANDOM, ODD or EVEN keyword asks for; false if unknown. */
    static boolean randomBytes(String form, byte[] out, int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        if (form.equals("ODD") || form.equals("EVEN")) {
            for (int i = 0; i < length; i++) {
                boolean evenCount = Integer.bitCount(bytes[i] & 0xFE) % 2 == 0;
                bytes[i] = (byte) ((bytes[i] & 0xFE) | ((evenCount == form.equals("ODD")) ? 1 : 0));
            }
        } else if (!form.equals("RANDOM")) {
            return false;
        }
        System.arraycopy(bytes, 0, out, 0, length);
        return true;
    }

    /** Random number generate: all 8 bytes of random8, in the form the rule keyword names. */
    public void CSNBRNGJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            byte[] rule8, byte[] random8) {
        initialize();
        require(random8, 8);
        codes(rc, rs, 0, 0);
        if (!randomBytes(keyword(rule8, 0), random8, 8)) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
        }
    }

    /** Random number generate long: randomLen (at most 8192) bytes; randomLen is left as bytes delivered. */
    public void CSNBRNGLJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, hikmNativeInteger reservedLen, byte[] reserved,
            hikmNativeInteger randomLen, byte[] random) {
        initialize();
        int length = randomLen.getValue();
        codes(rc, rs, 0, 0);
        if (length < 0 || length > 8192) {
            codes(rc, rs, RC_ERROR, RS_LENGTH);
            return;
        }
        require(random, length);
        if (!randomBytes(keyword(rule, 0), random, length)) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            randomLen.setValue(0);
        }
    }

    /** Random bytes for all of out; no keyword. */
    public void RANDOMGSK(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger length, byte[] out) {
        initialize();
        require(out, length.getValue());
        randomBytes("RANDOM", out, length.getValue());
        codes(rc, rs, 0, 0);
    }

    /** Query facility: the support level (8 bytes, blank-padded) and feature bits, for keyword ICSFST2. */
    public void CSFIQFJ(hikmNativeInteger rc, hikmNativeInteger rs, hikmNativeInteger exitLen, byte[] exit,
            hikmNativeInteger ruleCount, byte[] rule, byte[] level8, hikmNativeInteger featureBits) {
        initialize();
        require(level8, 8);
        if (!keyword(rule, 0).equals("ICSFST2")) {
            codes(rc, rs, RC_ERROR, RS_KEYWORD);
            return;
        }
        // The level and feature bits are fixed here. The ICSF query facility reports those of the
        // installed system instead.
        byte[] text = String.format("%-8s", LEVEL).getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(text, 0, level8, 0, 8);
        featureBits.setValue(ALL_FEATURES);
        codes(rc, rs, 0, 0);
    }
}
