/*
 * Stand-in for the vendor JDK's com.ibm.security.util.DerInputStream: reads DER values one after
 * another from a byte array (single-byte tags, definite short or long-form lengths).
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DerInputStream {
    private final byte[] buf;
    private final int start;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data) throws IOException {
        this(data.clone(), 0, data.length);
    }

    DerInputStream(byte[] buf, int start, int end) {
        this.buf = buf;
        this.start = start;
        this.end = end;
        this.pos = start;
    }

    public int available() {
        return end - pos;
    }

    public void reset() {
        pos = start;
    }

    public DerValue getDerValue() throws IOException {
        if (available() < 2) {
            throw new IOException("DER value truncated");
        }
        byte tag = buf[pos];
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("multi-byte DER tags not supported");
        }
        int p = pos + 1;
        int length = buf[p++] & 0xFF;
        if (length == 0x80) {
            throw new IOException("indefinite length not allowed in DER");
        }
        if (length > 0x80) {
            int n = length - 0x80;
            if (n > 4 || end - p < n || buf[p] == 0) {
                throw new IOException("bad DER length");
            }
            long l = 0;
            for (int i = 0; i < n; i++) {
                l = (l << 8) | (buf[p++] & 0xFF);
            }
            if (l < 0x80 || l > Integer.MAX_VALUE) {
                throw new IOException("bad DER length");
            }
            length = (int) l;
        }
        if (end - p < length) {
            throw new IOException("DER value truncated");
        }
        pos = p + length;
        return new DerValue(tag, Arrays.copyOfRange(buf, p, p + length));
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        return getDerValue().getInteger();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public DerValue[] getSequence(int expectedSize) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence) {
            throw new IOException("SEQUENCE expected, found tag " + seq.getTag());
        }
        List<DerValue> items = new ArrayList<>(Math.max(expectedSize, 0));
        DerInputStream in = seq.getData();
        while (in.available() > 0) {
            items.add(in.getDerValue());
        }
        return items.toArray(new DerValue[0]);
    }
}
