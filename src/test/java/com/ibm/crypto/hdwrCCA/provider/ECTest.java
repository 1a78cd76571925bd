/*
 * Checks the provider's EC support against the JDK's SunEC provider. Named-curve parameters must
 * encode to the same bytes as SunEC's and decode back to the same curve. An X.509 public key made
 * by SunEC must come out with the same point and encoding. A parameter generator given only a key
 * size must refuse it. Every test but the last needs SunEC installed.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class ECTest {
    private final Provider provider = new IBMJCECCA();

    @Test
    void encodesANamedCurveAndDecodesItAgain() throws Exception {
        AlgorithmParameters params = AlgorithmParameters.getInstance("EC", provider);
        params.init(new ECGenParameterSpec("secp384r1"));
        byte[] encoded = params.getEncoded();
        AlgorithmParameters sun = AlgorithmParameters.getInstance("EC", "SunEC");
        sun.init(new ECGenParameterSpec("secp384r1"));
        // The provider's encoding must equal SunEC's byte for byte. The decode below then starts
        // from bytes that the JDK also produces.
        assertArrayEquals(sun.getEncoded(), encoded);

        AlgorithmParameters decoded = AlgorithmParameters.getInstance("EC", provider);
        decoded.init(encoded);
        // Re-encoding what was just decoded must give the same bytes. This catches fields dropped
        // or changed while parsing.
        assertArrayEquals(encoded, decoded.getEncoded());
        ECParameterSpec spec = decoded.getParameterSpec(ECParameterSpec.class);
        ECParameterSpec expected = sun.getParameterSpec(ECParameterSpec.class);
        // ECParameterSpec has no equals of its own, so curve, generator and order are compared one
        // by one. The cofactor is not checked.
        assertEquals(expected.getCurve(), spec.getCurve());
        assertEquals(expected.getGenerator(), spec.getGenerator());
        assertEquals(expected.getOrder(), spec.getOrder());
    }

    @Test
    void turnsAnX509EncodedPublicKeyIntoAKeyWithTheSamePoint() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        ECPublicKey sunKey = (ECPublicKey) generator.generateKeyPair().getPublic();
        PublicKey key = KeyFactory.getInstance("EC", provider).generatePublic(
            new X509EncodedKeySpec(sunKey.getEncoded()));
        // The point must survive the provider's decoding. The re-encoding must also match SunEC's
        // X.509 bytes exactly, not just describe the same key.
        assertEquals(sunKey.getW(), ((ECPublicKey) key).getW());
        assertArrayEquals(sunKey.getEncoded(), key.getEncoded());
    }

    @Test
    void refusesAKeySizeWithoutANamedCurve() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("EC", provider);
        // A bare bit count, here 255, must throw InvalidParameterException at init rather than be
        // mapped to some curve.
        assertThrows(InvalidParameterException.class, () -> generator.init(255));
    }
}
