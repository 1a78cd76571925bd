/*
 * Stand-in for the vendor JDK's com.ibm.security.util.DerOutputStream: writes DER values (tag,
 * definite length in short or long form, contents) into a growing byte buffer.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {
    public DerOutputStream() {
    }

    public void putBitString(byte[] bits) throws IOException {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        putTLV((byte) 3, contents);
    }

    public void putDerValue(DerValue value) throws IOException {
        byte[] encoding = value.toByteArray();
        write(encoding, 0, encoding.length);
    }

    public void putInteger(BigInteger i) throws IOException {
        putTLV(DerValue.tag_Integer, i.toByteArray());
    }

    public void putInteger(int i) throws IOException {
        putInteger(BigInteger.valueOf(i));
    }

    public void putNull() throws IOException {
        putTLV(DerValue.tag_Null, new byte[0]);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        putTLV((byte) 6, oid.encode());
    }

    public void putOctetString(byte[] octets) throws IOException {
        putTLV(DerValue.tag_OctetString, octets);
    }

    public void putPrintableString(String s) throws IOException {
        if (!s.matches("[A-Za-z0-9 '()+,\\-./:=?]*")) {
            throw new IOException("not a PrintableString: " + s);
        }
        putTLV((byte) 0x13, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : values) {
            contents.putDerValue(v);
        }
        write(DerValue.tag_Sequence, contents);
    }

    public void write(byte tag, DerOutputStream contents) throws IOException {
        putTLV(tag, contents.toByteArray());
    }

    void putTLV(byte tag, byte[] contents) {
        write(tag);
        int n = contents.length;
        if (n < 0x80) {
            write(n);
        } else {
            int bytes = (32 - Integer.numberOfLeadingZeros(n) + 7) / 8;
            write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                write(n >>> (8 * i));
            }
        }
        write(contents, 0, n);
    }
}
