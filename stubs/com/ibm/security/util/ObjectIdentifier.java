/*
 * Stand-in for the vendor JDK's com.ibm.security.util.ObjectIdentifier: an OID held as its arcs,
 * shown dotted, written and read as DER contents (first two arcs joined, then base-128 arcs).
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;

public final class ObjectIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int[] arcs;

    public ObjectIdentifier(int[] arcs) throws IOException {
        if (arcs.length < 2 || arcs[0] < 0 || arcs[0] > 2 || (arcs[0] < 2 && arcs[1] >= 40)
                || (arcs[0] == 2 && arcs[1] > Integer.MAX_VALUE - 80)) {
            throw new IOException("bad object identifier " + Arrays.toString(arcs));
        }
        for (int arc : arcs) {
            if (arc < 0) {
                throw new IOException("negative arc in object identifier " + Arrays.toString(arcs));
            }
        }
        this.arcs = arcs.clone();
    }

    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            int v = (i == 1) ? arcs[0] * 40 + arcs[1] : arcs[i];
            for (int shift = (31 - Integer.numberOfLeadingZeros(v | 1)) / 7 * 7; shift > 0; shift -= 7) {
                out.write(0x80 | (v >>> shift) & 0x7F);
            }
            out.write(v & 0x7F);
        }
        return out.toByteArray();
    }

    static ObjectIdentifier decode(byte[] contents) throws IOException {
        int[] values = new int[contents.length + 1];
        int count = 0;
        long v = 0;
        for (int i = 0; i < contents.length; i++) {
            if (v == 0 && (contents[i] & 0xFF) == 0x80) {
                throw new IOException("object identifier arc not in minimal form");
            }
            v = (v << 7) | (contents[i] & 0x7F);
            if (v > Integer.MAX_VALUE) {
                throw new IOException("object identifier arc too large");
            }
            if (contents[i] >= 0) {
                values[count++] = (int) v;
                v = 0;
            }
        }
        if (count == 0 || contents[contents.length - 1] < 0) {
            throw new IOException("object identifier truncated");
        }
        int[] arcs = new int[count + 1];
        arcs[0] = Math.min(values[0] / 40, 2);
        arcs[1] = values[0] - 40 * arcs[0];
        System.arraycopy(values, 1, arcs, 2, count - 1);
        return new ObjectIdentifier(arcs);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ObjectIdentifier && Arrays.equals(arcs, ((ObjectIdentifier) obj).arcs);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(arcs);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(arcs[0]);
        for (int i = 1; i < arcs.length; i++) {
            sb.append('.').append(arcs[i]);
        }
        return sb.toString();
    }
}
