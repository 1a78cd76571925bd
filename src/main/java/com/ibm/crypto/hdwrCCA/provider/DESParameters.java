/*
 * Holds the eight-byte initialization vector of a DES parameter set for the Java cryptography
 * framework. It fills the vector either from an IvParameterSpec or from a DER-encoded octet
 * string, and gives it back as a spec, as DER bytes or as text. Each engine method checks that
 * debug is non-null before it traces entry, exit, rejection text or an exception. Those traces use
 * strings from the messages table, which the static initializer builds once. The iv field is set
 * only by a successful engineInit call, and the getters read it as it stands.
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

public final class DESParameters extends AlgorithmParametersSpi
{
    /**
     * Holds the eight-byte IV; it stays null until an engineInit call succeeds.
     */
    private byte[] iv = null;
    private static Debug debug = null;
    private static java.lang.String moduleName;
    /**
     * Decoded strings, indexed by position, that supply the debug name, the module name, the
     * traced method names and the exception texts.
     */
    private static final java.lang.String[] messages;

    static {
        // Decodes the packed message table: chunks are XOR-masked, each chunk
        // after the first is preceded by its length.
        java.lang.String[] strings = new java.lang.String[13];
        java.util.Arrays.fill(strings, "");
        int count = 0;
        java.lang.String packed = "";
        int packedLength = packed.length();
        int chunkLength = '\n';
        int offset = -1;
        int key = 188;
        boolean secondPart = false;
        while (true)
        {
            offset++;
            if (packed.isEmpty()) break;
            // Each pass takes chunkLength characters starting at offset. After the first chunk,
            // the character just before each chunk gives that chunk's length.
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            int pos = 0;
            do
            {
                int mask;
                // The mask repeats every seven positions within a chunk and is XORed with the
                // current key, so the same character decodes differently depending on its position
                // and on which part it is in.
                switch (pos % 7)
                {
                case 0:
                    mask = 63;
                    break;

                case 1:
                    mask = 7;
                    break;

                case 2:
                    mask = 111;
                    break;

                case 3:
                    mask = 111;
                    break;

                case 4:
                    mask = 99;
                    break;

                case 5:
                    mask = 10;
                    break;

                default:
                    mask = 173;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ (key ^ mask));
                pos++;
            } while (pos < chars.length);

            strings[count++] = (new java.lang.String(chars)).intern();
            offset += chunkLength;
            // If the current part has more data, the next chunk's length is read and the loop
            // continues. Otherwise the loop switches once to the second part, which has its own
            // first length and key, and stops after that part.
            if (offset < packedLength)
            {
                chunkLength = packed.charAt(offset);
                continue;
            }
            if (secondPart)
                break;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\034';
            offset = -1;
            key = 221;
            secondPart = true;
        }

        messages = strings;
        // Debug is fetched only after messages is assigned, because the debug name comes from the
        // table.
        debug = Debug.getInstance(messages[10]);
        moduleName = messages[7];
    }

    public DESParameters()
    {
    }

    /**
     * Accepts only an IvParameterSpec whose IV is exactly eight bytes, the DES block size, and
     * stores a clone of it. Any other spec type or length is traced and then throws
     * InvalidParameterSpecException.
     */
    protected void engineInit(AlgorithmParameterSpec paramSpec)
        throws java.security.spec.InvalidParameterSpecException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[0], paramSpec);
        if(paramSpec instanceof IvParameterSpec)
        {
            byte ivBytes[] = ((IvParameterSpec)paramSpec).getIV();
            if(ivBytes.length == 8)
                try
                {
                    iv = ivBytes.clone();
                }
                finally
                {
                    // The exit trace sits in finally, so it is written whether or not the copy
                    // completes.
                    if(debug != null)
                        debug.exit(Debug.TYPE_FINE, moduleName, messages[0]);
                }
            else
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, moduleName, messages[0], messages[9]);
                throw new InvalidParameterSpecException(messages[9]);
            }
        } else
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, moduleName, messages[0], messages[6]);
            throw new InvalidParameterSpecException(messages[6]);
        }
    }

    /**
     * Parses a DER OCTET STRING whose content must be exactly eight bytes and must be the only
     * item. A nine-byte string, or any bytes left after the string, raises IOException.
     */
    protected void engineInit(byte encoded[])
        throws java.io.IOException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[0], encoded);
        DerInputStream derIn;
        try
        {
            // A malformed buffer can make the stream constructor index past the array. That error
            // is turned into IOException so callers see only the declared exception type.
            derIn = new DerInputStream(encoded);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, moduleName, messages[0], e);
            throw new IOException(e.getMessage());
        }
        byte octets[] = derIn.getOctetString();
        // available() returns zero only when nothing follows the octet string.
        if(derIn.available() == 0)
        {
            if(octets.length == 8)
                try
                {
                    iv = octets;
                }
                finally
                {
                    if(debug != null)
                        debug.exit(Debug.TYPE_FINE, moduleName, messages[0]);
                }
            else
            {
                if(debug != null)
                    debug.text(Debug.TYPE_PUBLIC, moduleName, messages[0], messages[9]);
                throw new IOException(messages[9]);
            }
        } else
        {
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, moduleName, messages[0], messages[11]);
            throw new IOException(messages[11]);
        }
    }

    /**
     * The format name is traced but not used, so every format is decoded as DER.
     */
    protected void engineInit(byte encoded[], java.lang.String format)
        throws java.io.IOException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[0], encoded, format);
        engineInit(encoded);
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, moduleName, messages[0]);
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(java.lang.Class specClass)
        throws java.security.spec.InvalidParameterSpecException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[2], specClass);
        try
        {
            // The accepted spec type is loaded by name from the message table. A request for that
            // class or any subclass of it succeeds. A class that cannot be loaded becomes an
            // InvalidParameterSpecException, with messages[4] placed before the loader's message.
            java.lang.Class ivSpecClass = java.lang.Class.forName(messages[5]);
            if(ivSpecClass.isAssignableFrom(specClass))
            {
                if(debug != null)
                    debug.exit(Debug.TYPE_FINE, moduleName, messages[2], new IvParameterSpec(iv));
                // A new IvParameterSpec is built from iv on each call.
                return new IvParameterSpec(iv);
            }
            if(debug != null)
                debug.text(Debug.TYPE_PUBLIC, moduleName, messages[2], messages[6]);
            throw new InvalidParameterSpecException(messages[6]);
        }
        catch(java.lang.ClassNotFoundException e)
        {
            if(debug != null)
                debug.exception(Debug.TYPE_PUBLIC, moduleName, messages[2], e);
            throw new InvalidParameterSpecException(messages[4] + e.getMessage());
        }
    }

    /**
     * Writes iv as a single DER OCTET STRING, the same layout that engineInit(byte[]) reads back.
     * For an eight-byte IV the result is ten bytes: tag 0x04, length 8, then the IV.
     */
    protected byte[] engineGetEncoded()
        throws java.io.IOException
    {
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[1]);
        DerOutputStream derOut = new DerOutputStream();
        derOut.putOctetString(iv);
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, moduleName, messages[1], derOut.toByteArray());
        return derOut.toByteArray();
    }

    /**
     * The format is ignored and the DER encoding is returned. With tracing on, the encoding is
     * built once for the exit trace and again for the return value.
     */
    protected byte[] engineGetEncoded(java.lang.String format)
        throws java.io.IOException
    {
        if(debug != null)
        {
            debug.entry(Debug.TYPE_FINE, moduleName, messages[1], format);
            debug.exit(Debug.TYPE_FINE, moduleName, messages[1], engineGetEncoded());
        }
        return engineGetEncoded();
    }

    protected java.lang.String engineToString()
    {
        java.lang.String s = messages[8];
        if(debug != null)
            debug.entry(Debug.TYPE_FINE, moduleName, messages[3]);
        BASE64Encoder base64encoder = new BASE64Encoder();
        // The result is the messages[8] prefix, then the Base64 form of the IV, then the
        // messages[12] suffix.
        s = s + base64encoder.encodeBuffer(iv) + messages[12];
        if(debug != null)
            debug.exit(Debug.TYPE_FINE, moduleName, messages[3], s);
        return s;
    }

}
