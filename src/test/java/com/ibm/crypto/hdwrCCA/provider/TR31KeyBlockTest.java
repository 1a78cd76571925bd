/*
 * Checks that TR31KeyBlock reads the header fields of a key block with one optional block. Text
 * shorter than the 16-character header must throw InvalidParameterException. Text shorter than its
 * own length field must throw JCECCARuntimeException with return code 8.
 */
package com.ibm.crypto.hdwrCCA.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;

import org.junit.jupiter.api.Test;

class TR31KeyBlockTest {
    /** Header, one KS optional block, then 24 bytes of enciphered key data and an 8-byte MAC in hex. */
    private static final String BLOCK = "B0104P0TE00N0100" + "KS1800604B120F9292800000"
        + "8F5A07E6C1F2D2B1D04A7C5E3B9F1A2C64D0E5B7A9C3F81E" + "4B1D7C0A9E2F6358";

    @Test
    void parsesTheHeaderOfAKeyBlock() {
        TR31KeyBlock block = new TR31KeyBlock(BLOCK.getBytes(StandardCharsets.ISO_8859_1));
        assertEquals("B", block.getKeyBlockVersion());
        // 104 is BLOCK's whole length: 16 + 24 + 48 + 16 characters.
        assertEquals(104, block.getKeyBlockLength());
        assertEquals("P0", block.getKeyUsage());
        assertEquals("T", block.getKeyAlgorithm());
        assertEquals("E", block.getKeyMode());
        assertEquals("00", block.getKeyVersion());
        assertEquals("N", block.getKeyExportability());
        // The count of optional blocks must be 1, matching the single KS block that follows the
        // header.
        assertEquals(1, block.getNumOptDataBlocks());
    }

    @Test
    void refusesABlockShorterThanAHeader() {
        // 14 characters, two short of the 16-character header.
        assertThrows(InvalidParameterException.class,
            () -> new TR31KeyBlock("B0016P0TE00N00".getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void refusesABlockShorterThanItsLengthField() {
        // The first 96 characters keep a header that still declares 104, so the text is 8
        // characters short of its length field.
        JCECCARuntimeException e = assertThrows(JCECCARuntimeException.class,
            () -> new TR31KeyBlock(BLOCK.substring(0, 96).getBytes(StandardCharsets.ISO_8859_1)));
        assertEquals(8, e.getReturnCode());
    }
}
