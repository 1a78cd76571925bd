package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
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

    @Test
    void aKeyExportedUnderAKekIsImportedUnderItUnchanged() {
        HIKM.initialize();
        byte[] desKey = token(0x00, "a 24-byte DESede data ke");
        byte[] desKek = token(0x00, "sixteen byte kek");
        byte[] aesKek = token(0x04, "a 32-byte AES key-encrypting key");

        byte[] external = SymmetricKeyUtils.wrapKey("TOKEN", desKey, desKek);
        assertEquals(64, external.length);
        assertArrayEquals(desKey, SymmetricKeyUtils.unwrapKey("TOKEN", external, desKek, null));

        byte[] wrapped = SymmetricKeyUtils.wrapKey(1, "DES", desKey, aesKek);
        assertArrayEquals(desKey, SymmetricKeyUtils.unwrapKey(1, "DES", wrapped, aesKek));
        byte[] otherKek = token(0x04, "another AES kek.");
        assertThrows(JCECCARuntimeException.class, () -> SymmetricKeyUtils.unwrapKey(1, "DES", wrapped, otherKek));
    }

    /** An internal token (the stand-in's layout) of the algorithm with the key in clear. */
    private static byte[] token(int algorithm, String key) {
        return HikmDevice.symmetricToken(0x01, algorithm, key.getBytes(StandardCharsets.US_ASCII), 0, 10, null);
    }
}
