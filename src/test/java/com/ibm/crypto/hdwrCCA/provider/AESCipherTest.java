/*
 * Drives AESCipher directly through its engine methods, with no provider lookup. Its ciphertext
 * must equal what SunJCE AES gives for the same key, mode and padding, and decryption must restore
 * the input. Part blocks and wrong IV sizes must be refused. Splitting input across several
 * updates must give the same bytes as one doFinal.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class AESCipherTest {
    /**
     * The key and IV are 16 ASCII bytes each, and DATA is 56 bytes, of which the tests take
     * prefixes.
     */
    private static final byte[] KEY = "a sixteen-byte k".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "an IV of 16 byte".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] DATA = "fifty-six bytes of plain text for the AES cipher to take"
        .getBytes(StandardCharsets.US_ASCII);

    /**
     * NoPadding gets 32 bytes, two whole blocks. PKCS5Padding gets 37 bytes, which pads to 48, so
     * each padding gets a length it accepts.
     */
    @ParameterizedTest
    @CsvSource({"CBC, NoPadding, 32", "CBC, PKCS5Padding, 37", "ECB, NoPadding, 32", "ECB, PKCS5Padding, 37"})
    void decryptionGivesBackWhatEncryptionGot(String mode, String padding, int length) throws Exception {
        byte[] plain = Arrays.copyOf(DATA, length);
        AESCipher encryptor = new AESCipher(mode, padding);
        // No IV is given, so in CBC the cipher makes its own; the JDK cipher is handed that same
        // IV through engineGetIV so both outputs can match.
        encryptor.engineInit(Cipher.ENCRYPT_MODE, new AESKey(KEY), null);
        byte[] encrypted = encryptor.engineDoFinal(plain, 0, length);
        Cipher jdk = Cipher.getInstance("AES/" + mode + "/" + padding, "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"),
            mode.equals("CBC") ? new IvParameterSpec(encryptor.engineGetIV()) : null);
        assertArrayEquals(jdk.doFinal(plain), encrypted);

        AESCipher decryptor = new AESCipher(mode, padding);
        // In CBC mode the encryptor's parameters carry the generated IV that decryption needs.
        decryptor.engineInit(Cipher.DECRYPT_MODE, new AESKey(KEY), encryptor.engineGetParameters(), null);
        assertArrayEquals(plain, decryptor.engineDoFinal(encrypted, 0, encrypted.length));
    }

    @Test
    void noPaddingRefusesInputOfPartBlocks() throws Exception {
        AESCipher cipher = new AESCipher("ECB", "NoPadding");
        cipher.engineInit(Cipher.ENCRYPT_MODE, new AESKey(KEY), null);
        // 20 bytes is one block plus 4, which NoPadding must refuse.
        assertThrows(IllegalBlockSizeException.class, () -> cipher.engineDoFinal(DATA, 0, 20));
    }

    @Test
    void cbcRefusesAnIvOfTheWrongLength() throws Exception {
        AESCipher cipher = new AESCipher("CBC", "PKCS5Padding");
        assertThrows(InvalidAlgorithmParameterException.class,
            () -> cipher.engineInit(Cipher.ENCRYPT_MODE, new AESKey(KEY), new IvParameterSpec(new byte[8]), null));
    }

    @Test
    void chainedUpdatesGiveWhatOneDoFinalGives() throws Exception {
        byte[] encrypted = chained(Cipher.ENCRYPT_MODE, DATA);
        assertArrayEquals(oneCall(Cipher.ENCRYPT_MODE, DATA), encrypted);
        // The ciphertext is 64 bytes (56 padded), so on decryption the same splits leave 23 bytes
        // for doFinal.
        assertArrayEquals(oneCall(Cipher.DECRYPT_MODE, encrypted), chained(Cipher.DECRYPT_MODE, encrypted));
    }

    private static byte[] oneCall(int mode, byte[] input) throws Exception {
        AESCipher cipher = new AESCipher("CBC", "PKCS5Padding");
        cipher.engineInit(mode, new AESKey(KEY), new IvParameterSpec(IV), null);
        return cipher.engineDoFinal(input, 0, input.length);
    }

    private static byte[] chained(int mode, byte[] input) throws Exception {
        AESCipher cipher = new AESCipher("CBC", "PKCS5Padding");
        cipher.engineInit(mode, new AESKey(KEY), new IvParameterSpec(IV), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The pieces of 7, 20 and 14 bytes end at offsets 7, 27 and 41, none on a block boundary,
        // so the cipher must carry part blocks between calls. On encryption doFinal takes the last
        // 15 bytes.
        out.write(cipher.engineUpdate(input, 0, 7));
        out.write(cipher.engineUpdate(input, 7, 20));
        out.write(cipher.engineUpdate(input, 27, 14));
        out.write(cipher.engineDoFinal(input, 41, input.length - 41));
        return out.toByteArray();
    }
}
