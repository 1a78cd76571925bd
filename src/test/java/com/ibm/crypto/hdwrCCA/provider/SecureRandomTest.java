/*
 * Checks that SecureRandomGSK is served by this provider and that two 32-byte draws differ from
 * each other and from all zeros. Random output fails either check by chance with probability about
 * 2^-256.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SecureRandomTest {
    private final Provider provider = new IBMJCECCA();

    @Test
    void gskGivesFreshBytesOnEachCall() throws Exception {
        SecureRandom random = SecureRandom.getInstance("SecureRandomGSK", provider);
        assertEquals(provider, random.getProvider());
        byte[] first = new byte[32];
        byte[] second = new byte[32];
        random.nextBytes(first);
        random.nextBytes(second);
        assertFalse(Arrays.equals(first, second));
        assertFalse(Arrays.equals(first, new byte[32]));
    }
}
