/*
 * Converts between Java text and the bytes handed to the hardware, always as ISO-8859-1, and pads
 * labels through LabelUtils with the blank-pad selector. Loading the class fails if the JVM lacks
 * the charset AT_PAD names.
 */
package com.ibm.crypto.hdwrCCA.provider;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets in which text and key labels are handed to the cryptographic hardware, and the
 * conversions between text and the bytes the hardware reads.
 */
public final class CharsetConstants {
    /** The charset of text and labels sent to the hardware. */
    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;
    /** Pad selector: labels padded with blanks. */
    public static final Charset SPACE_PAD = StandardCharsets.ISO_8859_1;
    /** Pad selector: labels padded with at-signs, in the host code page. */
    public static final Charset AT_PAD = Charset.forName("IBM1047");

    private CharsetConstants() {
    }

    /**
     * A null text gives an empty array instead of an exception. Characters outside ISO-8859-1 are
     * replaced, as String.getBytes does with unmappable characters.
     */
    public static byte[] toBytes(String text) {
        return text == null ? new byte[0] : text.getBytes(CHARSET);
    }

    public static String toText(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    /** Whether key material must be converted before the hardware reads it; never on this platform. */
    public static boolean isConversionRequired() {
        return false;
    }

    public static byte[] toInternalFormat(byte[] data) {
        // Returns a copy, so callers may change the result without touching the input.
        return data.clone();
    }

    /**
     * Always uses SPACE_PAD; AT_PAD is never chosen here.
     */
    public static byte[] padLabel(byte[] label) {
        return LabelUtils.padLabel(label, SPACE_PAD);
    }
}
