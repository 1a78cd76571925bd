package com.ibm.security.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerTest {
    private static byte[] hex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static byte[] octetString(int length) throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putOctetString(new byte[length]);
        return out.toByteArray();
    }

    @Test
    void lengthsOver127And255UseTheLongForm() throws IOException {
        assertArrayEquals(hex("0481c8"), Arrays.copyOf(octetString(200), 3));
        assertArrayEquals(hex("0482012c"), Arrays.copyOf(octetString(300), 4));
        assertEquals(200, new DerValue(octetString(200)).getOctetString().length);
        assertEquals(300, new DerValue(octetString(300)).getOctetString().length);
    }

    @Test
    void integersUseMinimalTwosComplement() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putInteger(-129);
        out.putInteger(128);
        assertArrayEquals(hex("0202ff7f" + "02020080"), out.toByteArray());
        DerInputStream in = new DerInputStream(out.toByteArray());
        assertEquals(BigInteger.valueOf(-129), in.getInteger());
        assertEquals(BigInteger.valueOf(128), in.getInteger());
    }

    @Test
    void nestedSequencesReadBack() throws IOException {
        DerOutputStream inner = new DerOutputStream();
        inner.putInteger(1);
        DerOutputStream items = new DerOutputStream();
        items.write(DerValue.tag_Sequence, inner);
        items.putOctetString(new byte[] {9});
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, items);
        assertArrayEquals(hex("3008" + "3003020101" + "040109"), out.toByteArray());

        DerValue[] read = new DerInputStream(out.toByteArray()).getSequence(2);
        assertEquals(2, read.length);
        assertEquals(BigInteger.ONE, read[0].getData().getInteger());
        assertArrayEquals(new byte[] {9}, read[1].getOctetString());
    }

    @Test
    void truncatedOrMalformedValuesAreRefused() {
        assertThrows(IOException.class, () -> new DerValue(hex("04050102")));        // 5 bytes announced, 2 present
        assertThrows(IOException.class, () -> new DerValue(hex("0482012c00")));      // long-form length, contents cut
        assertThrows(IOException.class, () -> new DerValue(hex("048105" + "0102030405"))); // long form for a short length
        assertThrows(IOException.class, () -> new DerValue(hex("0401000500")));     // data after the value
    }
}
