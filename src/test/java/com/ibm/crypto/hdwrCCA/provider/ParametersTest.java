/*
 * Checks the provider's AlgorithmParameters for DES and DESede IVs, DSA, PBE and PBES2. Each
 * encoding must match a JDK provider's byte for byte and must survive decoding and re-encoding
 * through assertRoundTrip. PBES2 must give back its salt, count and IV. IVs of the wrong length
 * and encodings with extra fields must be refused. The SunJCE and SUN providers must be present.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.HexFormat;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ParametersTest {
    private final Provider provider = new IBMJCECCA();

    /**
     * Eight ASCII bytes, the salt length that the hand-built PBE encoding below declares with
     * 0408.
     */
    private static final byte[] SALT = "saltsalt".getBytes(US_ASCII);

    /** Encodes the spec as the JDK provider does, then decodes the encoding and encodes it again. */
    private void assertRoundTrip(String algorithm, AlgorithmParameterSpec spec, String jdkProvider) throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, provider);
        params.init(spec);
        byte[] encoded = params.getEncoded();
        AlgorithmParameters jdk = AlgorithmParameters.getInstance(algorithm, jdkProvider);
        jdk.init(spec);
        // The same spec goes into both providers, so any byte difference lies in the provider's
        // encoder alone.
        assertArrayEquals(jdk.getEncoded(), encoded);
        AlgorithmParameters decoded = AlgorithmParameters.getInstance(algorithm, provider);
        // init(byte[]) parses the provider's own output, and the re-encoding must come back
        // unchanged.
        decoded.init(encoded);
        assertArrayEquals(encoded, decoded.getEncoded());
    }

    @ParameterizedTest
    @ValueSource(strings = {"DES", "DESede"})
    void ivEncodesAndDecodesAgain(String algorithm) throws Exception {
        // Eight bytes is the DES and DESede block size, so one IV serves both algorithms.
        assertRoundTrip(algorithm, new IvParameterSpec(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}), "SunJCE");
    }

    @Test
    void dsaParametersEncodeAndDecodeAgain() throws Exception {
        // The DSA parameters come from a fresh SUN key pair, so their size is whatever that
        // generator uses by default.
        DSAParams p = ((DSAPublicKey) KeyPairGenerator.getInstance("DSA", "SUN").generateKeyPair().getPublic()).getParams();
        assertRoundTrip("DSA", new DSAParameterSpec(p.getP(), p.getQ(), p.getG()), "SUN");
    }

    @Test
    void pbeParametersEncodeAndDecodeAgain() throws Exception {
        // This uses 1000 iterations, the same count the hand-built encoding further down carries
        // as 03e8.
        assertRoundTrip("PBE", new PBEParameterSpec(SALT, 1000), "SunJCE");
    }

    @Test
    void pbes2KeepsSaltCountAndIv() throws Exception {
        // Only the first IV byte is non-zero, so a decoder that lost or zeroed the IV fails the
        // last assertion.
        byte[] iv = new byte[16];
        iv[0] = 7;
        // PBES2 is checked only through getParameterSpec; its encoding is not compared with a JDK
        // provider's.
        AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2", provider);
        params.init(new PBEParameterSpec(SALT, 1000, new IvParameterSpec(iv)));
        PBEParameterSpec spec = params.getParameterSpec(PBEParameterSpec.class);
        assertArrayEquals(SALT, spec.getSalt());
        assertEquals(1000, spec.getIterationCount());
        assertArrayEquals(iv, ((IvParameterSpec) spec.getParameterSpec()).getIV());
    }

    @Test
    void ivOfWrongLengthIsRefused() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("DES", provider);
        // A 7-byte IV, one short of the DES block, must be refused as a spec with
        // InvalidParameterSpecException. A 16-byte IV must be refused when it arrives encoded, as
        // IOException.
        assertThrows(InvalidParameterSpecException.class, () -> params.init(new IvParameterSpec(new byte[7])));
        // OCTET STRING of 16 bytes
        assertThrows(IOException.class, () -> params.init(HexFormat.of().parseHex("0410" + "00".repeat(16))));
    }

    @Test
    void pbeEncodingWithTrailingDataIsRefused() throws Exception {
        // SEQUENCE { OCTET STRING salt, INTEGER 1000, INTEGER 0 }
        byte[] encoded = HexFormat.of().parseHex("3011" + "0408" + HexFormat.of().formatHex(SALT) + "020203e8" + "020100");
        // The outer SEQUENCE length 0x11 is 17 bytes: 10 for the salt OCTET STRING, 4 for INTEGER
        // 1000 and 3 for the extra INTEGER. The structure is well formed, so only the third field
        // can cause the refusal.
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", provider).init(encoded));
    }
}
