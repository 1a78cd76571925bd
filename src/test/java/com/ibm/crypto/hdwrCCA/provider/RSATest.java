/*
 * Checks RSA key generation and the key factory in the provider. Generated pairs must have the
 * asked modulus size, and their private keys must carry device tokens, or a 64-byte label when one
 * is given. The key factory must turn SunRsaSign public keys, given as specs or X.509 encodings,
 * into keys with the same values. It must also give consistent CRT values for a key generated from
 * RSAKeyParameterSpec(1024, 2). A key size just above 4096 and a 65-character label must be
 * refused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class RSATest {
    private final Provider provider = new IBMJCECCA();

    @Test
    void generatesAPairOfTheAskedSizeHoldingDeviceTokens() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // bitLength must be exactly 1024, so a modulus with its top bit clear would fail.
        assertEquals(1024, ((java.security.interfaces.RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        RSAPrivateHWKey privateKey = (RSAPrivateHWKey) pair.getPrivate();
        // 0x1F and 0x1E are the first-byte values HikmDevice names KEY_PAIR_INTERNAL and
        // KEY_PAIR_EXTERNAL for key-pair tokens.
        assertEquals(0x1F, privateKey.getToken()[0]);
        // A token longer than 64 bytes is told apart from a label, which getToken returns at
        // exactly 64 bytes in the next test.
        assertTrue(privateKey.getToken().length > 64);
        assertEquals(0x1E, privateKey.getExternalKeyToken()[0]);
    }

    @Test
    void aLabelledPairsPrivateKeyHoldsTheLabel() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        // The null is the SecureRandom argument of initialize. The label goes in as text and must
        // come back padded to 64 bytes.
        generator.initialize(new RSAKeyParameterSpec(512, (byte) 0, (byte) 4, "RSATEST.LABEL"), null);
        KeyPair pair = generator.generateKeyPair();
        byte[] label = ((RSAPrivateHWKey) pair.getPrivate()).getToken();
        // trim removes the padding. The bytes are decoded with the provider's
        // CharsetConstants.CHARSET, not the platform default.
        assertEquals("RSATEST.LABEL", new String(label, CharsetConstants.CHARSET).trim());
        assertEquals(64, label.length);
    }

    @Test
    void keyFactoryMakesPublicKeysFromSpecsAndEncodings() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jdk.initialize(1024);
        java.security.interfaces.RSAPublicKey jdkKey =
            (java.security.interfaces.RSAPublicKey) jdk.generateKeyPair().getPublic();
        KeyFactory factory = KeyFactory.getInstance("RSA", provider);

        // A spec turned into a key and back must keep modulus and exponent. The key's X.509
        // encoding must equal SunRsaSign's byte for byte.
        PublicKey fromSpec = factory.generatePublic(new RSAPublicKeySpec(jdkKey.getModulus(), jdkKey.getPublicExponent()));
        RSAPublicKeySpec back = factory.getKeySpec(fromSpec, RSAPublicKeySpec.class);
        assertEquals(jdkKey.getModulus(), back.getModulus());
        assertEquals(jdkKey.getPublicExponent(), back.getPublicExponent());
        assertArrayEquals(jdkKey.getEncoded(), fromSpec.getEncoded());

        // The X.509 path is checked on the modulus only; the exponent was covered by the spec path
        // above.
        PublicKey fromEncoding = factory.generatePublic(new X509EncodedKeySpec(jdkKey.getEncoded()));
        assertEquals(jdkKey.getModulus(), ((java.security.interfaces.RSAPublicKey) fromEncoding).getModulus());
    }

    @Test
    void keyFactoryGivesTheCrtValuesOfAnExternalTokenKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        generator.initialize(new RSAKeyParameterSpec(1024, (byte) 2), null);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateCrtKeySpec spec =
            KeyFactory.getInstance("RSA", provider).getKeySpec(pair.getPrivate(), RSAPrivateCrtKeySpec.class);
        java.security.interfaces.RSAPublicKey publicKey = (java.security.interfaces.RSAPublicKey) pair.getPublic();
        BigInteger p = spec.getPrimeP();
        BigInteger q = spec.getPrimeQ();
        assertEquals(publicKey.getModulus(), spec.getModulus());
        assertEquals(publicKey.getPublicExponent(), spec.getPublicExponent());
        // These are the CRT identities n = pq, e·dP ≡ 1 mod (p−1), e·dQ ≡ 1 mod (q−1) and q·qInv ≡
        // 1 mod p. For example, with p = 5, q = 11 and e = 3 they hold for dP = 3 (9 mod 4 = 1),
        // dQ = 7 (21 mod 10 = 1) and qInv = 1 (11 mod 5 = 1).
        assertEquals(spec.getModulus(), p.multiply(q));
        BigInteger e = spec.getPublicExponent();
        assertEquals(BigInteger.ONE, e.multiply(spec.getPrimeExponentP()).mod(p.subtract(BigInteger.ONE)));
        assertEquals(BigInteger.ONE, e.multiply(spec.getPrimeExponentQ()).mod(q.subtract(BigInteger.ONE)));
        assertEquals(BigInteger.ONE, q.multiply(spec.getCrtCoefficient()).mod(p));
    }

    @Test
    void generatorRefusesAKeySizeAboveTheDevicesMaximum() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
        // 4104 bits, just over 4096, must be refused when initialize is called, before any key is
        // generated.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(4096 + 8));
    }

    @Test
    void refusesALabelOver64Bytes() {
        // 65 characters, one past the 64-byte label, must throw from the spec's constructor, so no
        // generator is involved.
        assertThrows(IllegalArgumentException.class,
            () -> new RSAKeyParameterSpec(1024, (byte) 0, (byte) 4, "L".repeat(65)));
    }
}
