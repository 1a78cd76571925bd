/*
 * Besides sign and verify, supplies the keywords rule-array builder and the check return-code
 * test, which AESCipher also uses. sign and verify build a rule array from the algorithm, hash
 * flag and option. They then hand it, the key identifier and a copied slice of data to the verb,
 * and pass the return and reason codes to check. Each Crypto holds its own HIKM instance.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.util.Arrays;

/**
 * Signature generation and verification on the cryptographic hardware (digital signature generate and
 * verify verbs). RSA signs either a hash, formatted by PKCS #1 block type 1 around the hash's DigestInfo
 * (the option names the hash), or the data as given, formatted as the option names. DSA signs a hash; its
 * signatures are DER SEQUENCE { r, s }.
 */
public final class Crypto {
    public enum Algorithm { RSA, DSA }

    /** Room for the longest signature: an RSA signature of a 4096-bit key. */
    private static final int MAX_SIGNATURE = 512;

    private final HIKM hikm = new HIKM();

    public Crypto() {
    }

    /** Signs len bytes of data from off with the private key token or label keyId. */
    public byte[] sign(byte[] keyId, byte[] data, int off, int len, Algorithm algorithm, boolean dataIsHash,
            String option) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        String[] rule = ruleArray(algorithm, dataIsHash, option);
        // sigLen starts as the room in sig and comes back as the number of bytes written, which
        // sets the returned length.
        hikmNativeInteger sigLen = new hikmNativeInteger(MAX_SIGNATURE);
        byte[] sig = new byte[MAX_SIGNATURE];
        // Only a copy of the slice from off is passed, so the verb never sees the rest of data.
        hikm.CSNDDSGJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(rule.length),
            keywords(rule), new hikmNativeInteger(keyId.length), keyId, new hikmNativeInteger(len),
            Arrays.copyOfRange(data, off, off + len), sigLen, new hikmNativeInteger(0), sig);
        check(rc, rs, Crypto.class, "signature generation failed");
        return Arrays.copyOf(sig, sigLen.getValue());
    }

    /** Verifies sigLen bytes of sig from sigOff over len bytes of data from off with the public key token keyId. */
    public boolean verify(byte[] keyId, byte[] data, int off, int len, byte[] sig, int sigOff, int sigLen,
            Algorithm algorithm, boolean dataIsHash, String option) {
        hikmNativeInteger rc = new hikmNativeInteger(0);
        hikmNativeInteger rs = new hikmNativeInteger(0);
        String[] rule = ruleArray(algorithm, dataIsHash, option);
        hikm.CSNDDSVJ(rc, rs, new hikmNativeInteger(0), new byte[0], new hikmNativeInteger(rule.length),
            keywords(rule), new hikmNativeInteger(keyId.length), keyId, new hikmNativeInteger(len),
            Arrays.copyOfRange(data, off, off + len), new hikmNativeInteger(sigLen),
            Arrays.copyOfRange(sig, sigOff, sigOff + sigLen));
        // This return and reason pair is reported as a signature that does not match and gives
        // false; every other nonzero return code throws from check.
        if (rc.getValue() == 4 && rs.getValue() == 429) {
            return false;
        }
        check(rc, rs, Crypto.class, "signature verification failed");
        return true;
    }

    /**
     * DSA always uses the single DSS keyword and ignores dataIsHash and option. RSA with a hash
     * puts PKCS-1.1 between RSA and the option, giving a rule count of 3 instead of 2.
     */
    private static String[] ruleArray(Algorithm algorithm, boolean dataIsHash, String option) {
        if (algorithm == Algorithm.DSA) {
            return new String[] { "DSS" };
        }
        return dataIsHash ? new String[] { "RSA", "PKCS-1.1", option } : new String[] { "RSA", option };
    }

    /**
     * The keywords as a rule array or keyword field, each blank-padded to 8 bytes (null as blanks); a longer
     * text, such as several keywords already padded, stays as it is.
     */
    static byte[] keywords(String... keywords) {
        StringBuilder rule = new StringBuilder();
        for (String keyword : keywords) {
            // Each keyword is left-justified and blank-padded to at least 8 characters, so AES
            // gains five blanks and a 16-character text stays 16.
            rule.append(String.format("%-8s", keyword == null ? "" : keyword));
        }
        return CharsetConstants.toBytes(rule.toString());
    }

    /** Throws JCECCARuntimeException, from the source class, if the verb's return code is not 0. */
    static void check(hikmNativeInteger rc, hikmNativeInteger rs, Class<?> source, String message) {
        // Only the return code decides; a nonzero reason code with return code 0 passes.
        if (rc.getValue() != 0) {
            throw new JCECCARuntimeException(1, source.getName(),
                message + ": return code " + rc.getValue() + ", reason code " + rs.getValue(), rc.getValue(),
                rs.getValue());
        }
    }
}
