/*
 * Checks the provider's KeyGenerator services for AES, DES, DESede and HmacMD2. Each key must have
 * the byte length its size implies, and two-key DESede must come out as 24 bytes with the first
 * key repeated. Bad sizes and bad CCAAlgorithmParameterSpec values must be refused. The generate
 * helper also checks, on every call, that the generator comes from this provider.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;

class SymmetricKeyGeneratorTest {
    private final Provider provider = new IBMJCECCA();
    private final SecureRandom random = new SecureRandom();

    private SecretKey generate(String algorithm, int keySize) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, provider);
        assertEquals(provider, generator.getProvider());
        generator.init(keySize, random);
        return generator.generateKey();
    }

    @Test
    void aesGivesKeyOfRequestedSize() throws Exception {
        SecretKey key = generate("AES", 192);
        assertEquals("AES", key.getAlgorithm());
        // 192 bits is 24 bytes.
        assertEquals(24, key.getEncoded().length);
    }

    @Test
    void desGivesEightByteKey() throws Exception {
        SecretKey key = generate("DES", 56);
        assertEquals("DES", key.getAlgorithm());
        // 56 key bits travel in 8 bytes, because each DES byte carries one parity bit.
        assertEquals(8, key.getEncoded().length);
    }

    @Test
    void desedeGivesThreeKeyTripleDes() throws Exception {
        SecretKey key = generate("DESede", 168);
        assertEquals("DESede", key.getAlgorithm());
        // 168 key bits plus parity fill three 8-byte DES keys, 24 bytes.
        assertEquals(24, key.getEncoded().length);
    }

    @Test
    void desedeTwoKeyRepeatsFirstKeyAsThird() throws Exception {
        byte[] key = generate("DESede", 112).getEncoded();
        assertEquals(24, key.length);
        // 112 bits gives two DES keys, K1 and K2, widened to K1 K2 K1. Bytes 16 to 23 must
        // therefore equal bytes 0 to 7, the same layout HikmDevice.desede builds.
        assertArrayEquals(Arrays.copyOfRange(key, 0, 8), Arrays.copyOfRange(key, 16, 24));
    }

    @Test
    void hmacMD2GivesKey() throws Exception {
        // With no init call, the generator's default size applies, and it must give 16 bytes.
        SecretKey key = KeyGenerator.getInstance("HmacMD2", provider).generateKey();
        assertNotNull(key.getEncoded());
        assertEquals(16, key.getEncoded().length);
    }

    @Test
    void aesRefusesKeySizeOutsideAes() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES", provider);
        // 100 is not one of the AES sizes 128, 192 or 256, so init must throw
        // InvalidParameterException.
        assertThrows(InvalidParameterException.class, () -> generator.init(100, random));
    }

    @Test
    void parameterSpecRefusesUnknownHardwareType() {
        // CCAAlgorithmParameterSpec checks its values in its constructors, so a bad value fails
        // before any generator sees it.
        assertThrows(InvalidParameterException.class, () -> new CCAAlgorithmParameterSpec(128, (byte) 7));
    }

    @Test
    void parameterSpecRefusesLabelOver64Characters() {
        assertThrows(InvalidParameterException.class,
            () -> new CCAAlgorithmParameterSpec(128, (byte) 0, "L".repeat(65)));
    }
}
