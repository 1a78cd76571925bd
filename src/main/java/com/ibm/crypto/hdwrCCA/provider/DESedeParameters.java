/*
 * Holds the 8-byte initialization vector for DESede as a JCA parameters provider. The IV comes in
 * either from an IvParameterSpec or from a DER-encoded OCTET STRING, and goes out as a new
 * IvParameterSpec or as the same DER form. Both init paths reject any length but 8 before storing.
 * The format-taking overloads ignore the format and delegate to their plain versions. A static
 * message table, built once at class load, supplies the diagnostic text and the debug channel
 * name, and each method reports entry, exit and failures only while debug is non-null.
 */
package com.ibm.crypto.hdwrCCA.provider;
import com.ibm.misc.Debug;
import com.ibm.misc.BASE64Encoder;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

public final class DESedeParameters extends AlgorithmParametersSpi {
    /**
     * Null until one of the engineInit overloads succeeds; the getter and encoder methods read it
     * directly.
     */
    private byte[] iv;
    private static Debug debug;
    private static String debugName;
    /**
     * Read by fixed index throughout the class; its 13 slots cover indices 0 to 12.
     */
    private static final String[] messages;

    static {
        String[] strings = new String[13];
        // Pre-filling keeps any slot the decoding loop does not reach non-null.
        java.util.Arrays.fill(strings, "");
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        int chunkLength = 14;
        int position = -1;
        int key = 11;
        int[] mask = {199, 57, 99, 165, 65, 222, 228};
        boolean secondPart = false;
        // Decodes the message table from two encoded blocks of length-prefixed chunks.
        while (true) {
            ++position;
            if (encoded.isEmpty()) break;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                // Each char is XORed with the block key combined with a mask entry that cycles
                // every 7 positions, so index 8 uses mask[1].
                chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
                ++index;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < encodedLength) {
                // The char just after a chunk gives the length of the next chunk.
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // Switches to the second block with its own key and first chunk length; the flag stops
            // the loop once that block is done.
            secondPart = true;
            encoded = "";
            encodedLength = "".length();
            chunkLength = 22;
            position = -1;
            key = 203;
        }
        messages = strings;
        // May be null, which is why every method checks it before logging.
        debug = Debug.getInstance(messages[1]);
        debugName = messages[6];
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[10], algorithmParameterSpec);
        }
        // Any other spec type is refused, though a subclass of IvParameterSpec passes this test.
        if (!(algorithmParameterSpec instanceof IvParameterSpec)) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, messages[10], messages[5]);
            }
            throw new InvalidParameterSpecException(messages[5]);
        }
        byte[] ivBytes = ((IvParameterSpec)algorithmParameterSpec).getIV();
        // Eight bytes is the DESede block size, so the IV must match it exactly.
        if (ivBytes.length != 8) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, messages[10], messages[2]);
            }
            throw new InvalidParameterSpecException(messages[2]);
        }
        // Keeps a private copy, so the caller changing its array later cannot alter the stored IV.
        this.iv = ivBytes.clone();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[10]);
        }
    }

    @Override
    protected void engineInit(byte[] encoded) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[10], encoded);
        }
        DerInputStream derInputStream = null;
        try {
            derInputStream = new DerInputStream(encoded);
        }
        catch (ArrayIndexOutOfBoundsException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[10], e);
            }
            throw new IOException(e.getMessage());
        }
        byte[] octets = derInputStream.getOctetString();
        // Bytes left after the OCTET STRING make the whole encoding invalid.
        if (derInputStream.available() != 0) {
            throw new IOException(messages[9]);
        }
        if (octets.length != 8) {
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, messages[10], messages[2]);
            }
            throw new IOException(messages[2]);
        }
        // Stored without cloning because the array comes from parsing, not from the caller.
        this.iv = octets;
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[10]);
        }
    }

    @Override
    protected void engineInit(byte[] encoded, String format) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[10], encoded, format);
        }
        // The format argument plays no part in decoding.
        this.engineInit(encoded);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[10]);
        }
    }

    @Override
    protected AlgorithmParameterSpec engineGetParameterSpec(Class specClass) throws InvalidParameterSpecException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[11], specClass);
        }
        try {
            // The spec class is loaded by name and not taken from the IvParameterSpec import.
            Class ivSpecClass = Class.forName(messages[7]);
            // True when specClass is that class or a subclass of it; each call returns a new spec
            // built from the stored IV.
            if (ivSpecClass.isAssignableFrom(specClass)) {
                if (debug != null) {
                    debug.exit(Debug.TYPE_FINE, debugName, messages[11], new IvParameterSpec(this.iv));
                }
                return new IvParameterSpec(this.iv);
            }
            if (debug != null) {
                debug.text(Debug.TYPE_PUBLIC, debugName, messages[11], messages[5]);
            }
            throw new InvalidParameterSpecException(messages[5]);
        }
        catch (ClassNotFoundException e) {
            if (debug != null) {
                debug.exception(Debug.TYPE_PUBLIC, debugName, messages[11], e);
            }
            // The class lookup failure is reported as the checked exception this method declares.
            throw new InvalidParameterSpecException(messages[8] + e.getMessage());
        }
    }

    @Override
    protected byte[] engineGetEncoded() throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[4]);
        }
        DerOutputStream derOutputStream = new DerOutputStream();
        // Writes a single DER OCTET STRING, the form that engineInit(byte[]) reads back.
        derOutputStream.putOctetString(this.iv);
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[4], derOutputStream.toByteArray());
        }
        return derOutputStream.toByteArray();
    }

    @Override
    protected byte[] engineGetEncoded(String format) throws IOException {
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[4], format);
        }
        // The format is ignored, so every format gets the same DER bytes.
        byte[] encoded = this.engineGetEncoded();
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[4], encoded);
        }
        return encoded;
    }

    @Override
    protected String engineToString() {
        String prefix = messages[3];
        if (debug != null) {
            debug.entry(Debug.TYPE_FINE, debugName, messages[0]);
        }
        BASE64Encoder base64Encoder = new BASE64Encoder();
        // The text is a fixed prefix, then the Base64 of the IV, then a fixed suffix.
        String text = prefix + base64Encoder.encodeBuffer(this.iv);
        text = text + messages[12];
        if (debug != null) {
            debug.exit(Debug.TYPE_FINE, debugName, messages[0], text);
        }
        return text;
    }
}
