/*
 * Stand-in for the vendor JDK's com.ibm.security.util.DerValue: one DER tag-length-value, read from
 * a complete encoding (definite lengths only, nothing left over) or built from a tag and its contents.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;

public class DerValue {
    public static final byte tag_Integer = 2;
    public static final byte tag_OctetString = 4;
    public static final byte tag_Null = 5;
    public static final byte tag_Sequence = 0x30;
    public static final byte tag_SequenceOf = 0x30;

    private final byte tag;
    private final byte[] value;
    private final DerInputStream data;

    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0) {
            throw new IOException("extra data after DER value");
        }
        this.tag = v.tag;
        this.value = v.value;
        this.data = v.data;
    }

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
        this.data = new DerInputStream(this.value, 0, this.value.length);
    }

    public DerInputStream getData() {
        return data;
    }

    public byte getTag() {
        return tag;
    }

    public BigInteger getInteger() throws IOException {
        expect(tag_Integer);
        if (value.length == 0) {
            throw new IOException("empty INTEGER");
        }
        if (value.length > 1 && (value[0] == 0 && value[1] >= 0 || value[0] == -1 && value[1] < 0)) {
            throw new IOException("INTEGER not in minimal form");
        }
        return new BigInteger(value);
    }

    public ObjectIdentifier getOID() throws IOException {
        expect((byte) 6);
        return ObjectIdentifier.decode(value);
    }

    public byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return value.clone();
    }

    byte[] getBitString() throws IOException {
        expect((byte) 3);
        if (value.length == 0 || value[0] < 0 || value[0] > 7 || value.length == 1 && value[0] != 0) {
            throw new IOException("bad BIT STRING");
        }
        byte[] bits = java.util.Arrays.copyOfRange(value, 1, value.length);
        if (bits.length > 0 && (bits[bits.length - 1] & ((1 << value[0]) - 1)) != 0) {
            throw new IOException("BIT STRING unused bits not zero");
        }
        return bits;
    }

    public byte[] toByteArray() throws IOException {
        DerOutputStream out = new DerOutputStream();
        out.putTLV(tag, value);
        return out.toByteArray();
    }

    private void expect(byte wanted) throws IOException {
        if (tag != wanted) {
            throw new IOException("DER tag " + wanted + " expected, found " + tag);
        }
    }
}
