/*
 * Checks that the DESedeKeyWrap cipher refuses ENCRYPT_MODE with InvalidParameterException and
 * refuses an IvParameterSpec in WRAP_MODE with InvalidAlgorithmParameterException. Only init is
 * exercised, so no key is ever wrapped with the key-encrypting key.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.jupiter.api.Test;

class SymmetricKeyWrapTest {
    private final Provider provider = new IBMJCECCA();

    @Test
    void wrapCiphersTakeOnlyWrapModesAndTheirOwnParameters() throws Exception {
        Cipher cipher = Cipher.getInstance("DESedeKeyWrap", provider);
        DESedeKey kek = new DESedeKey(new byte[24]);
        assertThrows(InvalidParameterException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, kek));
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> cipher.init(Cipher.WRAP_MODE, kek, new IvParameterSpec(new byte[8])));
    }
}
