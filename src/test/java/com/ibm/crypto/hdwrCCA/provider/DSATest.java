/*
 * Checks the provider's DSA key pair generator and key factory, using 1024-bit domain parameters
 * made once by the SUN provider. Generated keys are checked by group arithmetic and by the first
 * byte of the private key's hardware token. Public keys are built from specs and X.509 encodings
 * and matched against JDK keys. Private keys are rebuilt from tokens and from encode output. Key
 * sizes outside the provider's range must be refused.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DSATest {
    /**
     * Shared by every test and filled once in makeParameters before any of them runs.
     */
    private static DSAParameterSpec params;
    private final Provider provider = new IBMJCECCA();

    @BeforeAll
    static void makeParameters() throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA", "SUN");
        // 1024 is the top of the range the provider's generator accepts, as the refusal test below
        // shows with 1088.
        generator.init(1024);
        params = generator.generateParameters().getParameterSpec(DSAParameterSpec.class);
    }

    @Test
    void generatesAPairWithTheGivenParameters() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
        generator.initialize(params);
        KeyPair pair = generator.generateKeyPair();
        java.security.interfaces.DSAPublicKey publicKey = (java.security.interfaces.DSAPublicKey) pair.getPublic();
        BigInteger p = params.getP();
        BigInteger q = params.getQ();
        assertEquals(p, publicKey.getParams().getP());
        // g^q mod p = 1 shows g has order dividing q. y^q mod p = 1 then puts y in the same
        // subgroup, and y != 1 rules out a private value of 0, since g^0 = 1.
        assertEquals(BigInteger.ONE, params.getG().modPow(q, p));
        assertEquals(BigInteger.ONE, publicKey.getY().modPow(q, p));
        assertNotEquals(BigInteger.ONE, publicKey.getY());
        // The first token byte is checked against 0x1F, the same value
        // aPlainSpecAfterALabelledOneStoresNoLabel expects after a plain spec.
        assertEquals(0x1F, ((DSAPrivateHWKey) pair.getPrivate()).getToken()[0]);
    }

    @Test
    void keyFactoryMakesPublicKeysFromSpecsAndEncodings() throws Exception {
        // The public key comes from SUN, so the provider's factory must reproduce an encoding it
        // did not create.
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("DSA", "SUN");
        jdk.initialize(params);
        java.security.interfaces.DSAPublicKey jdkKey = (java.security.interfaces.DSAPublicKey) jdk.generateKeyPair().getPublic();
        KeyFactory factory = KeyFactory.getInstance("DSA", provider);

        java.security.interfaces.DSAPublicKey fromSpec = (java.security.interfaces.DSAPublicKey) factory.generatePublic(
            new DSAPublicKeySpec(jdkKey.getY(), params.getP(), params.getQ(), params.getG()));
        // Equal DER shows the spec route gives the standard X.509 encoding, domain parameters
        // included.
        assertArrayEquals(jdkKey.getEncoded(), fromSpec.getEncoded());

        java.security.interfaces.DSAPublicKey fromEncoding = (java.security.interfaces.DSAPublicKey)
            factory.generatePublic(new X509EncodedKeySpec(jdkKey.getEncoded()));
        // The encoding route is checked by value: y and g must come back from the parsed key and
        // its parameters.
        assertEquals(jdkKey.getY(), fromEncoding.getY());
        assertEquals(params.getG(), fromEncoding.getParams().getG());
    }

    @Test
    void keyFactoryMakesAPrivateKeyFromItsHardwareSpec() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
        generator.initialize(params);
        byte[] token = ((DSAPrivateHWKey) generator.generateKeyPair().getPrivate()).getToken();

        DSAPrivateHWKey key = (DSAPrivateHWKey) KeyFactory.getInstance("DSA", provider)
            .generatePrivate(new DSAPrivateHWKeySpec(token, params, (byte) 0));
        assertArrayEquals(token, key.getToken());
        DSAParams keyParams = key.getParams();
        assertEquals(params.getP(), keyParams.getP());
        assertEquals(params.getQ(), keyParams.getQ());
        assertEquals(params.getG(), keyParams.getG());
    }

    @Test
    void generatorRefusesKeySizesOutside512To1024InStepsOf64() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
        // 1088 is 1024 + 64, one step above the range; 544 is inside it but is 512 + 32, not a
        // multiple of 64.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1088));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(544));
    }

    @Test
    void keyFactoryRefusesAPublicKeyWithA2048BitPrime() throws Exception {
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("DSA", "SUN");
        // 2048 is a size SUN accepts but over this provider's 1024-bit limit. Both the X.509 route
        // and the spec route must throw InvalidKeySpecException.
        jdk.initialize(2048);
        java.security.interfaces.DSAPublicKey key = (java.security.interfaces.DSAPublicKey) jdk.generateKeyPair().getPublic();
        KeyFactory factory = KeyFactory.getInstance("DSA", provider);
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(key.getEncoded())));
        DSAParams keyParams = key.getParams();
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(
            new DSAPublicKeySpec(key.getY(), keyParams.getP(), keyParams.getQ(), keyParams.getG())));
    }

    @Test
    void aPlainSpecAfterALabelledOneStoresNoLabel() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
        // A labelled spec is used first, so the following plain initialize is tested for leaving
        // no label behind. The byte checked afterwards is the same 0x1F as after a plain-only
        // initialize.
        generator.initialize(new DSAHWKeyParameterSpec(params, "DSATEST.REINIT"), null);
        generator.generateKeyPair();
        generator.initialize(params, null);
        assertEquals(0x1F, ((DSAPrivateHWKey) generator.generateKeyPair().getPrivate()).getToken()[0]);
    }

    @Test
    void aPrivateKeyMadeFromItsPkcs8EncodingHasItsType() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA", provider);
        generator.initialize(params);
        // The key is encoded and rebuilt through the DSAPrivateHWKey constructor, not a
        // KeyFactory; the rebuilt key must report type 0.
        byte[] encoded = ((DSAPrivateHWKey) generator.generateKeyPair().getPrivate()).encode();
        assertEquals(0, new DSAPrivateHWKey(encoded).getType());
    }
}
